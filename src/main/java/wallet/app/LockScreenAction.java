/*
 * Holds an activity, a completion callback and a log, and when invoked passes all three to one of
 * two fingerprint functions of the lock screens.
 */
package wallet.app;

// Runs a lock screen action for the activity, chosen by kind.
public final class LockScreenAction implements m3.a_2 {
    public final int kind;
    public final androidx.fragment.app.z activity;
    public final m3.a_2 onDone;
    public final s0.X_2 log;

    public LockScreenAction(androidx.fragment.app.z activity, m3.a_2 onDone, s0.X_2 log, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.onDone = onDone;
        this.log = log;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 calls launchFingerprint; any other value calls unlockWithFingerprint.
        switch (kind) {
            case 0:
                return LockScreensKt.launchFingerprint(activity, onDone, log);
            default:
                return LockScreensKt.unlockWithFingerprint(activity, onDone, log);
        }
    }
}
