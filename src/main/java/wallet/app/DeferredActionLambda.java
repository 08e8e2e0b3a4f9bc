/*
 * Captures a subject and an argument as untyped objects plus a kind code, and on a no-argument
 * invoke() casts both to the types the chosen target function expects and returns its result.
 * Kinds 0 through 18 each map to one screen function, and any other kind falls to the default
 * branch. The constructor that takes a kind lets the caller pick the target, while the two-typed
 * constructor fixes kind 19, which no case lists and so lands in the default branch.
 */
package wallet.app;

import android.content.Context;

import java.io.File;

import xts.node.Entry;
import xts.node.LpPair;
import xts.tx.Escrows;
import xts.tx.Nfts;
import xts.tx.Swap;
import xts.vault.FileVault;
import xts.vault.Vault;

public final class DeferredActionLambda implements m3.a_2{
/**
 * Untyped so one class can carry the first value for every kind; its runtime type must match the
 * cast in the branch for the current kind, or invoke() throws ClassCastException.
 */
public final Object subject;
public final Object argument;
// Selects which action invoke() forwards to.
public final int kind;
/**
 * Fixes kind 19, which no case matches, so invoke() runs the default branch; that branch reads
 * argument as its first parameter and subject as its second, the same order as this constructor's
 * parameters.
 */
public DeferredActionLambda(final C0.v_2 argument, final m3.c_2 subject) { this.kind = 19; this.argument = argument; this.subject = subject; }
public DeferredActionLambda(final Object subject, final int kind, final Object argument) { this.kind = kind; this.subject = subject; this.argument = argument; }
@Override
public final Object invoke() {
// Each case casts subject and argument to its target's types; a mismatch is not detected at
// construction and surfaces only when invoke() runs.
switch (this.kind) {
case 0:
return wallet.app.SwapScreenKt.onAssetClicked((m3.c_2) wallet.app.DeferredActionLambda.this.subject, (SwapAsset) wallet.app.DeferredActionLambda.this.argument);
case 1:
return wallet.app.EscrowsScreenKt.selectEscrow((Escrows.Escrow) wallet.app.DeferredActionLambda.this.subject, (s0.X_2) wallet.app.DeferredActionLambda.this.argument);
case 2:
return wallet.app.ExportScreenKt.launchSave((d.h_2) wallet.app.DeferredActionLambda.this.subject, (String) wallet.app.DeferredActionLambda.this.argument);
case 3:
return wallet.app.HistoryScreenKt.pickEntry((Entry) wallet.app.DeferredActionLambda.this.subject, (s0.X_2) wallet.app.DeferredActionLambda.this.argument);
case 4:
return wallet.app.HistoryScreenKt.openExplorer((Context) wallet.app.DeferredActionLambda.this.subject, (Entry) wallet.app.DeferredActionLambda.this.argument);
case 5:
return wallet.app.MainActivity.showWithContext((C0.v_2) wallet.app.DeferredActionLambda.this.subject, (MainActivity) wallet.app.DeferredActionLambda.this.argument);
case 6:
return wallet.app.MessagesKt.launchPickerAction((d.h_2) wallet.app.DeferredActionLambda.this.subject, (s0.X_2) wallet.app.DeferredActionLambda.this.argument);
case 7:
return wallet.app.MessagesKt.switchOffDone((Vault.Wallet) wallet.app.DeferredActionLambda.this.subject, (m3.a_2) wallet.app.DeferredActionLambda.this.argument);
case 8:
return wallet.app.NftScreenKt.selectNft((Nfts.Nft) wallet.app.DeferredActionLambda.this.subject, (s0.X_2) wallet.app.DeferredActionLambda.this.argument);
case 9:
return wallet.app.PoolsScreenKt.openPool((m3.c_2) wallet.app.DeferredActionLambda.this.subject, (ListedPool) wallet.app.DeferredActionLambda.this.argument);
case 10:
return wallet.app.RecurringScreenKt.showDatePicker((Context) wallet.app.DeferredActionLambda.this.subject, (s0.X_2) wallet.app.DeferredActionLambda.this.argument);
case 11:
return wallet.app.SecretEntryKt.trimRowText((C0.y_2) wallet.app.DeferredActionLambda.this.subject, (s0.U_2) wallet.app.DeferredActionLambda.this.argument);
case 12:
// Here argument is passed first and subject second, the reverse of most other branches.
return wallet.app.SignScreensKt.selectWallet((s0.X_2) wallet.app.DeferredActionLambda.this.argument, (Vault.Wallet) wallet.app.DeferredActionLambda.this.subject);
case 13:
return wallet.app.SwapScreenKt.cancelOpenOrder((m3.c_2) wallet.app.DeferredActionLambda.this.subject, (Swap.Open) wallet.app.DeferredActionLambda.this.argument);
case 14:
return wallet.app.TokenScreensKt.tokenScreenPairAction((m3.g_2) wallet.app.DeferredActionLambda.this.subject, (LpPair) wallet.app.DeferredActionLambda.this.argument);
case 15:
return wallet.app.VaultMoveKt.shareFile((Context) wallet.app.DeferredActionLambda.this.subject, (File) wallet.app.DeferredActionLambda.this.argument);
case 16:
return wallet.app.VaultScreenKt.entryAction((m3.c_2) wallet.app.DeferredActionLambda.this.subject, (FileVault.Entry) wallet.app.DeferredActionLambda.this.argument);
case 17:
return wallet.app.VaultScreenKt.fileEntryRow((d.h_2) wallet.app.DeferredActionLambda.this.subject, (FileVault.Entry) wallet.app.DeferredActionLambda.this.argument);
case 18:
return wallet.app.VaultScreenKt.toggleSelection((s0.X_2) wallet.app.DeferredActionLambda.this.subject, (s0.U_2) wallet.app.DeferredActionLambda.this.argument);
default:
// Reached by kind 19 and by any kind not listed above; like case 12 it passes argument before
// subject.
return wallet.app.VaultScreenKt.listPanel((C0.v_2) wallet.app.DeferredActionLambda.this.argument, (m3.c_2) wallet.app.DeferredActionLambda.this.subject);
}
}
}
