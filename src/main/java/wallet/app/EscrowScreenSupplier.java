/*
 * A no-argument callback that passes a captured context, ZonedDateTime and action to
 * EscrowsScreenKt's date-picker or time-picker function.
 */
package wallet.app;

import android.content.Context;

import java.time.ZonedDateTime;

public final class EscrowScreenSupplier implements m3.a_2 {
    public final int mode;
    public final Context context;
    public final ZonedDateTime time;
    public final m3.c_2 action;

    public EscrowScreenSupplier(Context context, ZonedDateTime time, m3.c_2 action, int mode) {
        this.mode = mode;
        this.context = context;
        this.time = time;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        // Mode 0 selects the date picker. Any other value selects the time picker.
        switch (this.mode) {
            case 0:
                return EscrowsScreenKt.showEscrowDatePicker(this.context, this.time, this.action);
            default:
                return EscrowsScreenKt.showEscrowTimePicker(this.context, this.time, this.action);
        }
    }
}
