/*
 * Captures a flag, a target and a callback, and on invoke(p1) forwards them with p1 to either a
 * token handler or a member-picking handler. The constructor used fixes the kind, which decides
 * how the Object fields are cast back.
 */
package wallet.app;

import java.util.ArrayList;

import xts.node.Token;
import xts.vault.Vault;

public final class TokenHandlerLambda implements m3.c_2 {
    public final int kind;
    /**
     * Holds a Vault.Wallet for kind 0 and an ArrayList for kind 1.
     */
    public final Object wallet;
    public final boolean flag;
    /**
     * Holds a C0.v_2 for kind 0 and an m3.c_2 for kind 1.
     */
    public final Object callback;

    public TokenHandlerLambda(ArrayList wallet, boolean flag, m3.c_2 callback) {
        this.kind = 1;
        this.wallet = wallet;
        this.flag = flag;
        this.callback = callback;
    }

    public TokenHandlerLambda(boolean flag, Vault.Wallet wallet, C0.v_2 callback) {
        this.kind = 0;
        this.flag = flag;
        this.wallet = wallet;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                {
                    Token token = (Token) p1;
                    return MainActivity.onTokenPicked(flag, (Vault.Wallet) wallet, (C0.v_2) callback, token);
                }
            default:
                {
                    e0.r_2 result = (e0.r_2) p1;
                    return MessagesKt.onMembersPicked((ArrayList) wallet, flag, (m3.c_2) callback, result);
                }
        }
    }
}
