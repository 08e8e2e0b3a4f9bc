package wallet.app;

/**
 * Each constant stores bg, border and icon in constructor order. INFO uses the panel value for
 * both bg and border and the link value for icon.
 */
public enum Tone {
    GOOD(L0.K_2.d(4279051814L), L0.K_2.d(4280109639L), UiKt.getGood()),
    WARN(L0.K_2.d(4280951568L), L0.K_2.d(4284238356L), UiKt.getWarn()),
    BAD(L0.K_2.d(4280947734L), L0.K_2.d(4284228392L), UiKt.getBad()),
    INFO(UiKt.getPanel(), UiKt.getPanel(), HomeKt.getLink());

    private static final e3.a_2 $ENTRIES = w2.r_2.S(values());
    private final long bg;
    private final long border;
    private final long icon;

    Tone(long bg, long border, long icon) {
        this.bg = bg;
        this.border = border;
        this.icon = icon;
    }

    public static e3.a_2 getEntries() {
        return $ENTRIES;
    }

    public final long getBg_0d7_KjU() {
        return bg;
    }

    public final long getBorder_0d7_KjU() {
        return border;
    }

    public final long getIcon_0d7_KjU() {
        return icon;
    }
}
