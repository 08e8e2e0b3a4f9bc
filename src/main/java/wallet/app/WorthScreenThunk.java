/*
 * Wraps a single s0.U_2 value into a no-argument call that forwards it to one of five functions
 * picked by mode. Modes 0 and 1 go to VaultScreenKt functions, and mode 2, mode 3 and any other
 * value go to three WorthScreenKt functions.
 */
package wallet.app;

public final class WorthScreenThunk implements m3.a_2 {
    public final int mode;
    public final s0.U_2 state;
    public WorthScreenThunk(int mode, s0.U_2 state) { this.mode = mode; this.state = state; }
    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: return VaultScreenKt.bumpListRefresh(this.state);
            case 1: return VaultScreenKt.screenHeader(this.state);
            case 2: return WorthScreenKt.bumpRoundFromProblem(this.state);
            case 3: return WorthScreenKt.bumpRoundFromRetry(this.state);
            default: return WorthScreenKt.bumpRoundFromLongWait(this.state);
        }
    }
}
