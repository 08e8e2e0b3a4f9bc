/*
 * Gives each of four constants a background, border and icon colour, stored as long values and
 * read through getters.
 */
package wallet.app;

public enum Tone {
    /**
     * GOOD, WARN and BAD build background and border from literal values with Compose's Color and
     * take the icon colour from UiKt; INFO reuses UiKt.getPanel() for both background and border
     * and HomeKt.getLink() for the icon.
     */
    GOOD(androidx.compose.ui.graphics.ColorKt.Color(4279051814L), androidx.compose.ui.graphics.ColorKt.Color(4280109639L), UiKt.getGood()),
    WARN(androidx.compose.ui.graphics.ColorKt.Color(4280951568L), androidx.compose.ui.graphics.ColorKt.Color(4284238356L), UiKt.getWarn()),
    BAD(androidx.compose.ui.graphics.ColorKt.Color(4280947734L), androidx.compose.ui.graphics.ColorKt.Color(4284228392L), UiKt.getBad()),
    INFO(UiKt.getPanel(), UiKt.getPanel(), HomeKt.getLink());

    private static final kotlin.enums.EnumEntries<Tone> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final long bg;
    private final long border;
    private final long icon;

    Tone(long bg, long border, long icon) {
        this.bg = bg;
        this.border = border;
        this.icon = icon;
    }

    public static kotlin.enums.EnumEntries<Tone> getEntries() {
        return $ENTRIES;
    }

    public final long getBg() {
        return bg;
    }

    public final long getBorder() {
        return border;
    }

    public final long getIcon() {
        return icon;
    }
}
