/*
 * Carries shared text, flag, size and callback arguments to either KitKt.kitItem (kind 0) or
 * UiKt.plainFieldCall (any other kind). It forwards them with the composer and integer marker when
 * invoke() runs.
 */
package wallet.app;

import m3.e_2;

public final class KitAction implements e_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final String title;
    public final String subtitle;
    public final boolean enabled;
    public final boolean loading;
    /**
     * Cast to R0.f_2 when kind is 0 and to String otherwise, so its runtime type must match the
     * chosen kind.
     */
    public final Object extra;
    /**
     * Cast to m3.a_2 for kind 0 and to m3.c_2 for any other kind.
     */
    public final W2.e_2 action;
    public final int width;
    public final int height;

    public KitAction(String title, String subtitle, boolean enabled, boolean loading, Object extra, W2.e_2 action, int width, int height, int kind) {
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.loading = loading;
        this.extra = extra;
        this.action = action;
        this.width = width;
        this.height = height;
    }

    @Override
    public Object invoke(Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        if (kind == 0) {
            return KitKt.kitItem(title, subtitle, enabled, loading, (R0.f_2) extra, (m3.a_2) action, width, height, composer, marker);
        }

        return UiKt.plainFieldCall(title, subtitle, enabled, loading, (String) extra, (m3.c_2) action, width, height, composer, marker);
    }
}
