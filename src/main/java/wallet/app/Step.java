/*
 * Declares six ordered constants and exposes them through getEntries, a list built once from
 * values() at class load.
 */
package wallet.app;

public enum Step {
    FORM,
    PICK,
    SCAN,
    REVIEW,
    SENDING,
    DONE;

    private static final kotlin.enums.EnumEntries<Step> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<Step> getEntries() {
        return $ENTRIES;
    }
}
