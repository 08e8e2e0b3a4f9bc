/*
 * No-argument callback that runs one of three send or recurring-plan actions, chosen by which
 * constructor built it. Two constructors take a y3.A_2 value with a Vault and AddressBook. They
 * set kind 0 or 1, leading to launchSendTask or launchWalletSendTask. The third takes a
 * Recurring.Plan, its Recurring and an Android Context, and sets kind 2, leading to
 * RecurringScreenKt.savePlan. Shared fields are typed as Object so every constructor can fill
 * them, and invoke() casts them back to the types its branch expects.
 */
package wallet.app;

import android.content.Context;

import xts.vault.AddressBook;
import xts.vault.Recurring;
import xts.vault.Vault;

public final class SendScreenAction implements m3.a_2 {
    // Picks which screen function invoke() calls; set by the constructor used.
    public final int kind;
    /**
     * Holds the y3.A_2 value for kinds 0 and 1 and the Recurring.Plan for kind 2.
     */
    public final Object plan;
    /**
     * Holds an s0.X_2 value for kinds 0 and 1 and a Recurring for kind 2; context follows the same
     * split between s0.X_2 and Context.
     */
    public final Object recurring;
    public final Object context;
    public final Vault.Wallet wallet;
    /**
     * Holds the Vault for kinds 0 and 1 and an m3.a_2 callback for kind 2.
     */
    public final Object source;
    /**
     * Holds an AddressBook for kinds 0 and 1 and an s0.U_2 value for kind 2.
     */
    public final Object book;
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;
    public final s0.X_2 stateC;
    public final s0.X_2 stateD;
    public final s0.X_2 stateE;
    public final s0.X_2 stateF;
    public final s0.X_2 stateG;

    /**
     * Sets kind 0. Here stateA comes before the wallet, while the kind-1 constructor has the
     * wallet first, so callers must follow the order of the constructor they use.
     */
    public SendScreenAction(
        y3.A_2 scope,
        s0.X_2 stateA,
        Vault.Wallet wallet,
        s0.X_2 stateB,
        s0.X_2 stateC,
        s0.X_2 stateD,
        s0.X_2 stateE,
        s0.X_2 stateF,
        Vault vault,
        AddressBook book,
        s0.X_2 stateG,
        s0.X_2 recurring,
        s0.X_2 context
    ) {
        kind = 0;
        plan = scope;
        this.stateA = stateA;
        this.wallet = wallet;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.stateF = stateF;
        this.source = vault;
        this.book = book;
        this.stateG = stateG;
        this.recurring = recurring;
        this.context = context;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return SendScreenKt.launchSendTask(
                    (y3.A_2) plan,
                    stateA,
                    wallet,
                    stateB,
                    stateC,
                    stateD,
                    stateE,
                    stateF,
                    (Vault) source,
                    (AddressBook) book,
                    stateG,
                    (s0.X_2) recurring,
                    (s0.X_2) context
                );

            case 1:
                return SendScreenKt.launchWalletSendTask(
                    (y3.A_2) plan,
                    stateA,
                    wallet,
                    stateB,
                    stateC,
                    stateD,
                    stateE,
                    stateF,
                    (Vault) source,
                    (AddressBook) book,
                    stateG,
                    (s0.X_2) recurring,
                    (s0.X_2) context
                );

            // Reached only for kind 2, which only the Recurring.Plan constructor sets. Here
            // recurring and context hold a Recurring and a Context rather than the s0.X_2 values
            // the other branches cast them to.
            default:
                return RecurringScreenKt.savePlan(
                    (Recurring.Plan) plan,
                    (Recurring) recurring,
                    wallet,
                    (Context) context,
                    (m3.a_2) source,
                    (s0.U_2) book,
                    stateA,
                    stateB,
                    stateC,
                    stateD,
                    stateE,
                    stateF,
                    stateG
                );
        }
    }

    public SendScreenAction(
        Recurring.Plan plan,
        Recurring recurring,
        Vault.Wallet wallet,
        Context context,
        m3.a_2 source,
        s0.U_2 book,
        s0.X_2 stateA,
        s0.X_2 stateB,
        s0.X_2 stateC,
        s0.X_2 stateD,
        s0.X_2 stateE,
        s0.X_2 stateF,
        s0.X_2 stateG
    ) {
        kind = 2;
        this.plan = plan;
        this.recurring = recurring;
        this.wallet = wallet;
        this.context = context;
        this.source = source;
        this.book = book;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.stateF = stateF;
        this.stateG = stateG;
    }

    /**
     * Sets kind 1. The wallet precedes stateA, and only five states come before the vault, so
     * stateF and stateG follow the address book instead of stateG alone.
     */
    public SendScreenAction(
        y3.A_2 scope,
        Vault.Wallet wallet,
        s0.X_2 stateA,
        s0.X_2 stateB,
        s0.X_2 stateC,
        s0.X_2 stateD,
        s0.X_2 stateE,
        Vault vault,
        AddressBook book,
        s0.X_2 stateF,
        s0.X_2 stateG,
        s0.X_2 recurring,
        s0.X_2 context
    ) {
        kind = 1;
        this.plan = scope;
        this.wallet = wallet;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.source = vault;
        this.book = book;
        this.stateF = stateF;
        this.stateG = stateG;
        this.recurring = recurring;
        this.context = context;
    }
}
