/*
 * Holds the arguments for one of two deferred calls and replays them when invoke is called with no
 * arguments. Each constructor fixes kind and writes its arguments into shared Object and s0.X_2
 * fields. invoke casts them back in that constructor's layout. Kind 0 calls
 * TokenScreensKt.buildSendTokenAction with a wallet and three Strings. Kind 1 calls
 * VaultMoveKt.startFileReceive with a Context, a FileVault and a FileReceive step.
 */
package wallet.app;

import android.content.Context;

import xts.vault.FileVault;
import xts.vault.Vault;

/** Deferred call with captured screen state; kind picks the screen function. */
public final class DeferredMoveAction implements m3.a_2 {
    /**
     * The four Object fields change type by kind: for kind 0 they hold a Vault.Wallet and three
     * Strings, for kind 1 an m3.a_2, a Context, a FileVault and a MoveStep.FileReceive.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final s0.X_2 stateB;
    public final s0.X_2 stateA;
    public final Object fourth;
    public final s0.X_2 stateC;
    public final s0.X_2 stateD;
    public final s0.X_2 stateE;
    public final s0.X_2 stateF;
    public final y3.A_2 scope;
    public final int kind;

    public DeferredMoveAction(y3.A_2 scope, Vault.Wallet first, String second, String third, s0.X_2 stateA,
                         s0.X_2 stateB, s0.X_2 stateC, s0.X_2 stateD, String fourth,
                         s0.X_2 stateE, s0.X_2 stateF) {
        this.kind = 0;
        this.scope = scope;
        this.first = first;
        this.second = second;
        this.third = third;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.fourth = fourth;
        this.stateE = stateE;
        this.stateF = stateF;
    }

    /**
     * Here stateA and stateB come before the Object arguments; they are stored and replayed in
     * that same position, so startFileReceive receives them in this constructor's order.
     */
    public DeferredMoveAction(y3.A_2 scope, s0.X_2 stateA, s0.X_2 stateB, m3.a_2 first,
                         Context second, FileVault third, MoveStep.FileReceive fourth, s0.X_2 stateC,
                         s0.X_2 stateD, s0.X_2 stateE, s0.X_2 stateF) {
        this.kind = 1;
        this.scope = scope;
        this.stateA = stateA;
        this.stateB = stateB;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.stateF = stateF;
    }

    @Override
    public final Object invoke() {
        return switch (this.kind) {
            // Any kind other than 0 takes this branch; since the constructors only set 0 or 1,
            // only kind 1 reaches it.
            default -> VaultMoveKt.startFileReceive(this.scope, this.stateA, this.stateB,
                    (m3.a_2) this.first, (Context)this.second, (FileVault)this.third, (MoveStep.FileReceive)this.fourth, this.stateC, this.stateD, this.stateE, this.stateF);
            case 0 -> TokenScreensKt.buildSendTokenAction(this.scope, (Vault.Wallet)this.first,
                    (String)this.second, (String)this.third, this.stateA, this.stateB,
                    this.stateC, this.stateD, (String)this.fourth, this.stateE, this.stateF);
        };
    }
}
