/*
 * Stores the arguments for one of nine deferred screen calls and replays them when invoke is
 * called with no arguments. Seven fields are shared by every kind. Each constructor writes its
 * arguments into them under its own mapping, and the matching invoke branch casts them back to the
 * types that constructor accepted. Six constructors fix kind themselves (0, 1, 2, 4, 6 and 8). The
 * generic one takes kind as a parameter and is the only way kinds 3 and 5 can be set.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import xts.vault.AppLock;
import xts.vault.FileVault;
import xts.vault.Vault;

/** Deferred screen call with captured state; kind picks the screen function. */
public final class DeferredScreenCall implements m3.a_2 {
    /**
     * Declared Object because kind 1 stores a C0.v_2 here while every other constructor stores a
     * y3.A_2.
     */
    public final Object scope;
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;
    /**
     * Object because kind 8 stores a Vault here; the other constructors store an s0.X_2, and
     * invoke casts it to match.
     */
    public final Object stateC;
    public final Object firstArg;
    public final Object extra;
    public final Object stateD;
    /**
     * Set once at construction; it alone decides the invoke branch, so a kind passed to the
     * generic constructor that does not fit its arguments only fails later, at the casts in
     * invoke.
     */
    public final int kind;

    /**
     * The only constructor that can produce kinds 3 and 5. For kind 3, firstArg must be an s0.X_2,
     * extra an m3.a_2 and stateD an AppLock. For kind 5, firstArg must be a FileVault, extra a
     * List and stateD an s0.X_2.
     */
    public DeferredScreenCall(y3.A_2 scope, s0.X_2 stateA, s0.X_2 stateB, s0.X_2 stateC,
                         Object firstArg, Object extra, Object stateD, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.firstArg = firstArg;
        this.extra = extra;
        this.stateD = stateD;
    }

    public DeferredScreenCall(C0.v_2 scope, C0.v_2 firstArg, D3.c_2 extra, s0.X_2 stateA,
                         s0.X_2 stateB, s0.X_2 stateC, s0.X_2 stateD) {
        this.kind = 1;
        this.scope = scope;
        this.firstArg = firstArg;
        this.extra = extra;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    public DeferredScreenCall(y3.A_2 scope, s0.X_2 stateA, s0.X_2 stateB, String firstArg,
                         Period extra, m3.c_2 stateD, s0.X_2 stateC) {
        this.kind = 0;
        this.scope = scope;
        this.stateA = stateA;
        this.stateB = stateB;
        this.firstArg = firstArg;
        this.extra = extra;
        this.stateD = stateD;
        this.stateC = stateC;
    }

    public DeferredScreenCall(y3.A_2 scope, C0.v_2 extra, s0.X_2 stateA, s0.X_2 stateB,
                         String firstArg, m3.c_2 stateD, s0.X_2 stateC) {
        this.kind = 2;
        this.scope = scope;
        this.extra = extra;
        this.stateA = stateA;
        this.stateB = stateB;
        this.firstArg = firstArg;
        this.stateD = stateD;
        this.stateC = stateC;
    }

    public DeferredScreenCall(y3.A_2 scope, s0.X_2 stateA, s0.X_2 stateB, Context firstArg,
                         Updater.Info extra, s0.X_2 stateC, s0.X_2 stateD) {
        this.kind = 4;
        this.scope = scope;
        this.stateA = stateA;
        this.stateB = stateB;
        this.firstArg = firstArg;
        this.extra = extra;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    public DeferredScreenCall(androidx.fragment.app.z firstArg, s0.X_2 stateA, s0.X_2 stateB, s0.X_2 stateC,
                         y3.A_2 scope, m3.a_2 extra, FileVault stateD) {
        this.kind = 6;
        this.firstArg = firstArg;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.scope = scope;
        this.extra = extra;
        this.stateD = stateD;
    }

    public DeferredScreenCall(y3.A_2 scope, m3.a_2 firstArg, s0.X_2 stateA, FileVault extra,
                         Vaults.HandedOut stateD, s0.X_2 stateB, s0.X_2 stateC) {
        this.kind = 7;
        this.scope = scope;
        this.firstArg = firstArg;
        this.stateA = stateA;
        this.extra = extra;
        this.stateD = stateD;
        this.stateB = stateB;
        this.stateC = stateC;
    }

    /**
     * Kind 8 feeds the default branch of invoke, so any kind value without its own case is read
     * with this constructor's field layout.
     */
    public DeferredScreenCall(y3.A_2 scope, s0.X_2 stateA, Vault stateC,
                         String firstArg, m3.a_2 extra, AppLock stateD, s0.X_2 stateB) {
        this.kind = 8;
        this.scope = scope;
        this.stateA = stateA;
        this.stateC = stateC;
        this.firstArg = firstArg;
        this.extra = extra;
        this.stateD = stateD;
        this.stateB = stateB;
    }

    @Override
    public final Object invoke() {
        // Each branch reads the fields back in its constructor's layout; a value placed under the
        // wrong kind causes a ClassCastException only when invoke runs, not at construction.
        return switch (this.kind) {
            default -> WalletScreensKt.walletFlow((y3.A_2)this.scope, this.stateA, (Vault)this.stateC, (String)this.firstArg, (m3.a_2)this.extra, (AppLock)this.stateD, this.stateB);
            case 0 -> ExportScreenKt.startExport((y3.A_2)this.scope, this.stateA, this.stateB, (String)this.firstArg, (Period)this.extra, (m3.c_2)this.stateD, (s0.X_2)this.stateC);
            case 1 -> DeviceCheckScreenKt.onRunClick((C0.v_2)this.scope, (C0.v_2)this.firstArg, (D3.c_2)this.extra, this.stateA, this.stateB, (s0.X_2)this.stateC, (s0.X_2)this.stateD);
            case 2 -> HistoryScreenKt.reloadHistory((y3.A_2)this.scope, (C0.v_2)this.extra, this.stateA, this.stateB, (String)this.firstArg, (m3.c_2)this.stateD, (s0.X_2)this.stateC);
            case 3 -> LockScreensKt.checkPasscodeEntry((y3.A_2)this.scope, this.stateA, this.stateB, (s0.X_2)this.stateC, (s0.X_2)this.firstArg, (m3.a_2)this.extra, (AppLock)this.stateD);
            case 4 -> UpdaterKt.startDownload((y3.A_2)this.scope, this.stateA, this.stateB, (Context)this.firstArg, (Updater.Info)this.extra, (s0.X_2)this.stateC, (s0.X_2)this.stateD);
            // Kind 5 has no dedicated constructor; the FileVault and the List arrive through the
            // generic one as firstArg and extra.
            case 5 -> VaultMoveKt.startWifiSend((y3.A_2)this.scope, this.stateA, this.stateB, (s0.X_2)this.stateC, (FileVault) this.firstArg, (List)this.extra, (s0.X_2)this.stateD);
            case 6 -> VaultScreenKt.handleVaultResult((androidx.fragment.app.z)this.firstArg, this.stateA, this.stateB, (s0.X_2)this.stateC, (y3.A_2)this.scope, (m3.a_2)this.extra, (FileVault)this.stateD);
            case 7 -> VaultScreenKt.vaultListRow((y3.A_2)this.scope, (m3.a_2)this.firstArg, this.stateA, (FileVault) this.extra, (Vaults.HandedOut)this.stateD, this.stateB, (s0.X_2)this.stateC);
        };
    }
}
