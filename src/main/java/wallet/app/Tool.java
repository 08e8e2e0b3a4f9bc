/*
 * Pairs each of five constants with a string resource id, and getLabel resolves that id through
 * TrKt.tr on every call rather than caching the text.
 */
package wallet.app;

enum Tool {
    PEN(R.string.label_pen),
    HIGHLIGHT(R.string.label_highlight),
    TEXT(R.string.label_text),
    BLUR(R.string.label_blur),
    CROP(R.string.label_crop);

    private static final kotlin.enums.EnumEntries<Tool> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final int labelRes;

    Tool(int labelRes) {
        this.labelRes = labelRes;
    }

    public static kotlin.enums.EnumEntries<Tool> getEntries() {
        return $ENTRIES;
    }

    public final String getLabel() {
        return TrKt.tr(labelRes);
    }
}
