/*
 * Adapts a one-argument callback that receives a Boolean into a call to one of two settings
 * handlers: kind 0 goes to the switch handler and any other kind to the toggle handler, with the
 * three captures passed unchanged and the flag appended.
 */
package wallet.app;

import android.content.Context;

public final class BooleanArgCallback implements m3.c_2 {
    public final int kind;
    public final Context context;
    public final d.h_2 holder;
    public final s0.X_2 binding;

    public BooleanArgCallback(Context context, d.h_2 holder,
            s0.X_2 binding, int kind) {
        this.kind = kind;
        this.context = context;
        this.holder = holder;
        this.binding = binding;
    }

    @Override
    public final Object invoke(Object arg) {
        // Unboxing means a null or non-Boolean argument throws before either handler runs.
        final boolean enabled = (Boolean) arg;
        switch (kind) {
            case 0: return MainActivity.settingsSwitch(context, holder, binding, enabled);
            default: return MainActivity.settingsToggle(context, holder, binding, enabled);
        }
    }
}
