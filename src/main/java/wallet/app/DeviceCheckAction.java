/*
 * Adapts a two-argument callback into a call to one of two DeviceCheckScreenKt row functions:
 * lineRows when kind is 0 and argonRows otherwise. Each gets the stored context plus the composer
 * and integer marker passed to invoke().
 */
package wallet.app;

import m3.e_2;

public final class DeviceCheckAction implements e_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final C0.v_2 context;

    public DeviceCheckAction(C0.v_2 context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object invoke(Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        if (kind == 0) {
            return DeviceCheckScreenKt.lineRows(context, composer, marker);
        }

        return DeviceCheckScreenKt.argonRows(context, composer, marker);
    }
}
