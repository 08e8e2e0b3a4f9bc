/*
 * Binds a Recurring.Plan and an s0.X_2 value into a no-argument call. For code 0 it invokes
 * RecurringScreenKt.setSelectedPlan, and for any other code setRemovingPlanId, both with the same
 * plan and value.
 */
package wallet.app;

import xts.vault.Recurring;

public final class RecurringPlanThunk2 implements m3.a_2 {
    public final Recurring.Plan plan;
    public final s0.X_2 state;
    public final int code;

    public RecurringPlanThunk2(Recurring.Plan plan, s0.X_2 state, int code) {
        this.code = code;
        this.plan = plan;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.code) {
            case 0:
                return RecurringScreenKt.setSelectedPlan(this.plan, this.state);
            default:
                return RecurringScreenKt.setRemovingPlanId(this.plan, this.state);
        }
    }
}
