/*
 * Pairs two untyped values with an int and a kind. On invoke it casts them to the types that one
 * of seven functions in NftScreenKt, MessagesKt, KitKt or HomeKt expects, then forwards them with
 * the composer and changed value.
 */
package wallet.app;

import m3.e_2;

import xts.msg.MessagingPrefs;
import xts.tx.Nfts;
import xts.vault.Vault;

public final class HomeDispatchLambda implements e_2 {
    public final int kind;
    public final Object second;
    public final Object first;
    public final int number;
    /**
     * This is the general constructor. The caller must pick a kind that matches the runtime types
     * of first and second, since the casts happen only when invoke runs.
     */
    public HomeDispatchLambda(final int number, final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.number = number;
    }

    /**
     * This is a shortcut for kind 1. For example, new HomeDispatchLambda(a, b, 3) stores second =
     * a and first = b, and invoke then calls homeSection(a, b, 3, ...), so the argument order is
     * kept.
     */
    public HomeDispatchLambda(final m3.a_2 second, final m3.a_2 first, final int number) {
        this.kind = 1;
        this.second = second;
        this.first = first;
        this.number = number;
    }

    @Override
    public final Object invoke(final Object composer, final Object changed) {
        switch (this.kind) {
            // Kinds above 5 or below 0 go to renderNftCard, with first cast to Nfts.Nft.
            default: {
                return NftScreenKt.renderNftCard((Nfts.Nft)this.first, (m3.a_2)this.second, this.number, (s0.m_2) composer, (int) changed);
            }
            case 5: {
                return MessagesKt.payStripSection((Vault.Wallet)this.first, (MessagingPrefs)this.second, this.number, (s0.m_2) composer, (int) changed);
            }
            case 4: {
                return KitKt.kitButton((String)this.first, (m3.a_2)this.second, this.number, (s0.m_2) composer, (int) changed);
            }
            case 3: {
                return KitKt.kitRow((String)this.first, (m3.f_2)this.second, this.number, (s0.m_2) composer, (int) changed);
            }
            case 2: {
                return HomeKt.tabContent((Tab)this.first, (m3.c_2)this.second, this.number, (s0.m_2) composer, (int) changed);
            }
            case 1: {
                return HomeKt.homeSection((m3.a_2)this.second, (m3.a_2)this.first, this.number, (s0.m_2) composer, (int) changed);
            }
            case 0: {
                return HomeKt.activityPanel((Activity)this.first, (m3.a_2)this.second, this.number, (s0.m_2) composer, (int) changed);
            }
        }
    }
}
