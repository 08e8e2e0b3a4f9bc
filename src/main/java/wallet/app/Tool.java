package wallet.app;

enum Tool {
    PEN(AppResources.string.label_pen),
    HIGHLIGHT(AppResources.string.label_highlight),
    TEXT(AppResources.string.label_text),
    BLUR(AppResources.string.label_blur),
    CROP(AppResources.string.label_crop);

    private static final e3.a_2 $ENTRIES = w2.r_2.S(values());
    private final int labelRes;

    Tool(int labelRes) {
        this.labelRes = labelRes;
    }

    public static e3.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * Resolves the text through TrKt.tr on each call, so the constant keeps only the resource id.
     */
    public final String getLabel() {
        return TrKt.tr(labelRes);
    }
}
