/*
 * Singleton Clocks backed by Android: sinceBoot gives milliseconds since boot, and wall gives
 * epoch milliseconds.
 */
package wallet.app;

import android.os.SystemClock;

import xts.vault.Clocks;

/** Clocks backed by the Android system clocks. */
public final class AndroidClocks implements Clocks {
    private AndroidClocks() {}

    public static final int $stable = 0;
    static public final AndroidClocks INSTANCE = new AndroidClocks();


    @Override
    public long sinceBoot() {
        // Keeps counting through deep sleep and ignores wall-clock changes, so it suits measuring
        // intervals.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long wall() {
        return System.currentTimeMillis();
    }

}
