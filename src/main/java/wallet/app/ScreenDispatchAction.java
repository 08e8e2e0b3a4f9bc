/*
 * Three-argument callback that picks one of nine screen sections by kind. It forwards two stored
 * values plus the scope, composer and integer marker given at call time. The stored first and
 * second values and the scope argument are untyped here. Each case casts them to what its target
 * needs, so the stored values must agree with kind. Any kind outside 0 to 7 falls through to
 * showCleanupResults.
 */
package wallet.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import xts.tx.Pool;
import xts.vault.Vault;

public final class ScreenDispatchAction implements m3.f_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Argument order differs from the other constructor: the s0.X_2 value is the second parameter
     * here but is stored as first.
     */
    public ScreenDispatchAction(Object second, s0.X_2 first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    public ScreenDispatchAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object scopeValue, Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;
        int marker = (Integer) markerValue;

        switch (kind) {
            case 0:
                // Only this case casts both stored values to s0.X_2; cases 1, 3, 5 and 7 cast only
                // first that way.
                return DeviceCheckScreenKt.vaultButtonLabel((s0.X_2) first, (s0.X_2) second, (d0.h0_2) scopeValue, composer, marker);

            case 1:
                return HistoryScreenKt.entryList((C0.v_2) second, (s0.X_2) first, (d0.y_2) scopeValue, composer, marker);

            case 2:
                return LiquidityScreenKt.renderVotes((Pool) first, (Vault.Wallet) second, (d0.y_2) scopeValue, composer, marker);

            case 3:
                return MainActivity.currencyRow((String) second, (s0.X_2) first, (d0.S_2) scopeValue, composer, marker);

            case 4:
                return MessagesKt.conversationsStateSection((Vault.Wallet) first, (Messaging.State) second, (d0.y_2) scopeValue, composer, marker);

            case 5:
                return MessagesKt.messagingSettingsBody((Context) second, (s0.X_2) first, (d0.y_2) scopeValue, composer, marker);

            case 6:
                // Unlike the other cases, the scope argument here is cast to Integer rather than
                // to a layout scope type.
                return PoolsScreenKt.lpTokenRow((ArrayList) first, (m3.c_2) second, (Integer) scopeValue, composer, marker);

            case 7:
                return SignScreensKt.requestLoadingPage((m3.a_2) second, (s0.X_2) first, (d0.y_2) scopeValue, composer, marker);

            default:
                return TokenScreensKt.showCleanupResults((List) first, (C0.y_2) second, (d0.y_2) scopeValue, composer, marker);
        }
    }
}
