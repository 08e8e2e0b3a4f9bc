/*
 * Process-wide visibility flag kept in one static volatile field and read or written through the
 * single shared instance.
 */
package wallet.app;

public final class Foreground {
    private static volatile boolean visible;
    public static final Foreground INSTANCE = new Foreground();
    public static final int $stable = 8;
    private Foreground() {
    }
    public final boolean getVisible() {
        return visible;
    }
    public final void setVisible(final boolean visible) {
        Foreground.visible = visible;
    }
}
