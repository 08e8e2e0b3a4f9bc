/*
 * Turns a Long progress value into a call to the write reporter (kind 0) or the read reporter (any
 * other kind), passing the wrapped callback and delay ahead of the value.
 */
package wallet.app;

public final class LongArgCallback implements m3.c_2 {
    public final int kind;
    public final m3.c_2 callback;
    public final long delay;

    public LongArgCallback(int kind, long delay, m3.c_2 callback) {
        this.kind = kind;
        this.callback = callback;
        this.delay = delay;
    }

    @Override
    public final Object invoke(Object arg) {
        // Needs a boxed Long; an Integer argument throws ClassCastException.
        final long progress = (Long) arg;
        switch (kind) {
            case 0: return DeviceCheck.reportWriteProgress(callback, delay, progress);
            default: return DeviceCheck.reportReadProgress(callback, delay, progress);
        }
    }
}
