/*
 * Eleven constants, with ordinals following declaration order from LIST at 0 to LINK at 10.
 * getEntries returns one list that is built once when the class loads.
 */
package wallet.app;

public enum View {
    LIST,
    CHAT,
    NEW,
    NEW_GROUP,
    MEMBERS,
    SETTINGS,
    SWITCH_ON,
    SWITCH_OFF,
    MOVE_OUT,
    MOVE_IN,
    LINK;

    private static final kotlin.enums.EnumEntries<View> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<View> getEntries() {
        return $ENTRIES;
    }
}
