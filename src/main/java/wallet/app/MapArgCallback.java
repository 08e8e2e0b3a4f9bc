/*
 * Holds six captured values in broadly typed fields so one callback class serves three screens:
 * kind 0 passes a collected Map to the add-wallet handler, kind 1 turns an Android Context into a
 * QR preview view, and kind 2 passes scanned text to the sign screen. The field names do not
 * follow the constructor parameter names, and each constructor stores its arguments under its own
 * slot layout. invoke casts the slots back so that each handler receives the constructor arguments
 * in their declared order, followed by the callback argument.
 */
package wallet.app;

import android.content.Context;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import xts.vault.Vault;

/** One-argument callback with six captured values; each constructor sets its own kind. */
public final class MapArgCallback implements m3.c_2 {
    public final int kind;
    public final Object second;
    public final Object third;
    public final s0.X_2 first;
    public final Object fourth;
    public final Object fifth;
    public final Object target;

    public MapArgCallback(s0.X_2 first, s0.X_2 second, Held third,
            s0.X_2 fourth, s0.X_2 fifth, s0.X_2 target) {
        this.kind = 0;
        // In this layout target holds the Held value and third, fourth and fifth hold the next
        // three states, so invoke reads target as the third handler argument.
        this.first = first; this.second = second; this.target = third;
        this.third = fourth; this.fourth = fifth; this.fifth = target;
    }

    public MapArgCallback(ExecutorService second,
            androidx.fragment.app.z third, s0.X_2 fourth, AtomicBoolean fifth,
            Handler target, m3.c_2 first) {
        this.kind = 1;
        // The trailing m3.c_2 parameter is stored in target and is passed last, just before the
        // Context.
        this.second = second; this.third = third; this.first = fourth;
        this.fourth = fifth; this.fifth = target; this.target = first;
    }

    public MapArgCallback(m3.c_2 callback, Vault fv, m3.a_2 target,
            s0.X_2 hour, s0.X_2 fourth, s0.X_2 fifth) {
        this.kind = 2;
        this.fourth = callback;
        this.fifth = fv;
        this.target = target;
        this.first = hour;
        this.second = fourth;
        this.third = fifth;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 1: {
                final Context context = (Context) arg;
                return QrScanKt.createPreviewView((ExecutorService) second,
                        (androidx.fragment.app.z) third, first,
                        (AtomicBoolean) fourth,
                        (Handler) fifth, (m3.c_2) target, context);
            }
            case 2: {
                String text = (String) arg;
                return SignScreensKt.onScannedText((m3.c_2) fourth,
                        (Vault) fifth, (m3.a_2) target,
                        first, (s0.X_2) second,
                        (s0.X_2) third, text);
            }
            // Only the three constructors set the final kind field, so this shared branch is
            // reached for kind 0 only.
            case 0:
            default: {
                Map map = (Map) arg;
                return AddWalletKt.onKeysCollected(first,
                        (s0.X_2) second, (Held) target,
                        (s0.X_2) third, (s0.X_2) fourth,
                        (s0.X_2) fifth, map);
            }
        }
    }
}
