/*
 * Stores the full set of inputs for the send form and replays them into
 * SendScreenKt.sendFormContent each time the three-argument callback runs. The fields are set once
 * in the constructor and passed through in the same order. The call-time scope, composer and
 * integer marker follow them. So the constructor's parameter order must stay aligned with
 * sendFormContent's signature. Nothing is branched on or changed here. Any change to
 * sendFormContent's parameter list needs a matching change to the fields, the constructor and
 * invoke().
 */
package wallet.app;

import android.content.Context;

import xts.vault.AddressBook;
import xts.vault.Vault;

public final class SendFormAction implements m3.f_2 {
    public final D3.c_2 client;
    public final Vault.Wallet wallet;
    public final Vault vault;
    public final AddressBook book;
    public final m3.a_2 actionA;
    public final String label;
    public final m3.a_2 actionB;
    public final m3.a_2 actionC;
    public final m3.a_2 actionD;
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;
    public final s0.X_2 stateC;
    public final s0.X_2 stateD;
    public final Context context;
    public final s0.X_2 stateE;
    public final s0.X_2 stateF;
    public final s0.X_2 stateG;
    public final s0.X_2 stateH;
    public final s0.X_2 stateI;
    public final s0.X_2 stateJ;
    public final s0.X_2 stateK;
    public final s0.X_2 stateL;
    public final s0.X_2 stateM;

    /**
     * Every argument is stored exactly as given with no null checks, so a null reaches
     * sendFormContent unchanged on each invocation.
     */
    public SendFormAction(
        D3.c_2 client,
        Vault.Wallet wallet,
        Vault vault,
        AddressBook book,
        m3.a_2 actionA,
        String label,
        m3.a_2 actionB,
        m3.a_2 actionC,
        m3.a_2 actionD,
        s0.X_2 stateA,
        s0.X_2 stateB,
        s0.X_2 stateC,
        s0.X_2 stateD,
        Context context,
        s0.X_2 stateE,
        s0.X_2 stateF,
        s0.X_2 stateG,
        s0.X_2 stateH,
        s0.X_2 stateI,
        s0.X_2 stateJ,
        s0.X_2 stateK,
        s0.X_2 stateL,
        s0.X_2 stateM
    ) {
        this.client = client;
        this.wallet = wallet;
        this.vault = vault;
        this.book = book;
        this.actionA = actionA;
        this.label = label;
        this.actionB = actionB;
        this.actionC = actionC;
        this.actionD = actionD;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.context = context;
        this.stateE = stateE;
        this.stateF = stateF;
        this.stateG = stateG;
        this.stateH = stateH;
        this.stateI = stateI;
        this.stateJ = stateJ;
        this.stateK = stateK;
        this.stateL = stateL;
        this.stateM = stateM;
    }

    /**
     * The first argument is cast to d0.y_2 and the third is unboxed from Integer. A null marker
     * would throw NullPointerException during unboxing, before sendFormContent runs.
     */
    @Override
    public Object invoke(Object outerScope, Object composerValue, Object markerValue) {
        d0.y_2 scope = (d0.y_2) outerScope;
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        return SendScreenKt.sendFormContent(
            client,
            wallet,
            vault,
            book,
            actionA,
            label,
            actionB,
            actionC,
            actionD,
            stateA,
            stateB,
            stateC,
            stateD,
            context,
            stateE,
            stateF,
            stateG,
            stateH,
            stateI,
            stateJ,
            stateK,
            stateL,
            stateM,
            scope,
            composer,
            marker
        );
    }
}
