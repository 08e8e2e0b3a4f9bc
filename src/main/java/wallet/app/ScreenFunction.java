/*
 * Stores seven captures in generic slots so that five screen bodies can share one composable
 * lambda class: home card, passcode setup, settings layout, updates card and a vault list entry.
 * Each constructor assigns its arguments to the slots under its own layout and fixes kind. invoke
 * casts the receiver to the d0.y_2 scope, the composer to s0.m_2 and the change mask to Integer
 * before calling the body. Kinds 0 to 3 pass the captures in constructor order, while kind 4
 * reorders them.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import xts.vault.AppLock;
import xts.vault.FileVault;
import xts.vault.Vault;

/** Composable body lambda with seven captures; each constructor sets the kind that picks the screen. */
public final class ScreenFunction implements m3.f_2 {
    public final int kind;
    public final Object list;
    public final Object arg;
    /**
     * binding is the only slot typed s0.X_2 in every layout; the other six slots change type by
     * kind.
     */
    public final s0.X_2 binding;
    public final Object callback;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ScreenFunction(List list, m3.c_2 arg, m3.a_2 callback,
            m3.a_2 second, m3.a_2 third, Vault.Wallet fourth,
            s0.X_2 binding) {
        this.kind = 0;
        this.list = list; this.arg = arg;
        this.callback = callback; this.second = second; this.third = third;
        // For kind 0, fourth holds a Vault.Wallet, which is cast back and passed just before
        // binding.
        this.fourth = fourth; this.binding = binding;
    }

    public ScreenFunction(s0.X_2 binding, D3.c_2 list, AppLock arg,
            m3.a_2 callback, s0.X_2 second, s0.X_2 third,
            s0.X_2 fourth) {
        this.kind = 1;
        this.binding = binding; this.list = list; this.arg = arg;
        this.callback = callback; this.second = second; this.third = third;
        this.fourth = fourth;
    }

    public ScreenFunction(m3.a_2 callback, androidx.fragment.app.z list,
            MainActivity arg, s0.X_2 binding, s0.X_2 second,
            s0.X_2 third, s0.X_2 fourth) {
        this.kind = 2;
        // Kind 2 keeps the fragment-package host in list and the MainActivity in arg.
        this.callback = callback; this.list = list; this.arg = arg;
        this.binding = binding; this.second = second; this.third = third;
        this.fourth = fourth;
    }

    public ScreenFunction(Context list, D3.c_2 arg,
            s0.X_2 binding, s0.X_2 callback, s0.X_2 second,
            s0.X_2 third, s0.X_2 fourth) {
        // Kind 3 keeps the Context in list and the D3.c_2 in arg, which is passed as the updates
        // body's second argument.
        this.kind = 3;
        this.list = list; this.arg = arg;
        this.binding = binding; this.callback = callback; this.second = second;
        this.third = third; this.fourth = fourth;
    }

    public ScreenFunction(y3.A_2 arg, m3.a_2 callback,
            s0.X_2 binding, FileVault second,
            Vaults.HandedOut list, s0.X_2 third, s0.X_2 fourth) {
        // Kind 4 stores the HandedOut value in list and the FileVault in second.
        this.kind = 4;
        this.arg = arg; this.callback = callback;
        this.binding = binding; this.second = second; this.list = list;
        this.third = third; this.fourth = fourth;
    }

    @Override
    public final Object invoke(Object receiver, Object composer, Object changed) {
        switch (kind) {
            case 0: {
                final d0.y_2 scope = (d0.y_2) receiver;
                final Vault.Wallet wallet = (Vault.Wallet) fourth;
                return HomeKt.homeCardContent((List) list,
                        (m3.c_2) arg,
                        (m3.a_2) callback, (m3.a_2) second,
                        (m3.a_2) third, wallet,
                        binding, scope, (s0.m_2) composer, (Integer) changed);
            }
            case 1: {
                final d0.y_2 scope = (d0.y_2) receiver;
                return LockScreensKt.setPasscodeContent(binding,
                        (D3.c_2) list, (AppLock) arg,
                        (m3.a_2) callback, (s0.X_2) second,
                        (s0.X_2) third,
                        (s0.X_2) fourth, scope, (s0.m_2) composer,
                        (Integer) changed);
            }
            case 2: {
                final d0.y_2 scope = (d0.y_2) receiver;
                final MainActivity activity = (MainActivity) arg;
                final androidx.fragment.app.z host = (androidx.fragment.app.z) list;
                return MainActivity.settingsLayout(
                        (m3.a_2) callback, host, activity,
                        binding, (s0.X_2) second,
                        (s0.X_2) third,
                        (s0.X_2) fourth, scope,
                        (s0.m_2) composer, (Integer) changed);
            }
            case 3: {
                final d0.y_2 scope = (d0.y_2) receiver;
                final D3.c_2 coroutineContext = (D3.c_2) arg;
                return UpdaterKt.updatesCardBody((Context) list,
                        coroutineContext,
                        binding, (s0.X_2) callback,
                        (s0.X_2) second,
                        (s0.X_2) third,
                        (s0.X_2) fourth, scope,
                        (s0.m_2) composer, (Integer) changed);
            }
            // Any kind above 3 reaches this branch, and only the kind-4 constructor produces one.
            // The slots are reordered here: the constructor call (a, c, b, v, h, t, f) becomes
            // listEntry(h, a, v, c, b, t, f, scope, composer, changed).
            default: {
                final d0.y_2 scope = (d0.y_2) receiver;
                return VaultScreenKt.listEntry(
                        (Vaults.HandedOut) list,
                        (y3.A_2) arg,
                        (FileVault) second,
                        (m3.a_2) callback, binding,
                        (s0.X_2) third,
                        (s0.X_2) fourth, scope,
                        (s0.m_2) composer, (Integer) changed);
            }
        }
    }
}
