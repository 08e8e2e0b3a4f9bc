/*
 * Captures NFT data, an address book and an s0.X_2 value, and on invoke(p1, p2, p3) renders one of
 * two offer lists: offersToMeList for kind 0, mineOffersList for any other kind.
 */
package wallet.app;

import xts.vault.AddressBook;

public final class NftScreenLambda implements m3.f_2 {
    public final int kind;
    public final NftData data;
    public final AddressBook book;
    public final s0.X_2 onSelect;

    public NftScreenLambda(NftData data, AddressBook book, s0.X_2 onSelect, int kind) {
        this.kind = kind;
        this.data = data;
        this.book = book;
        this.onSelect = onSelect;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        switch (kind) {
            case 0:
                {
                    // The three invoke arguments are cast to d0.y_2, s0.m_2 and Integer and
                    // appended after the three captured values; a null p3 throws
                    // NullPointerException on unboxing.
                    d0.y_2 scope = (d0.y_2) p1;
                    s0.m_2 composer = (s0.m_2) p2;
                    int intValue = (Integer) p3;
                    return NftScreenKt.offersToMeList(data, book, onSelect, scope, composer, intValue);
                }
            default:
                {
                    d0.y_2 scope = (d0.y_2) p1;
                    s0.m_2 composer = (s0.m_2) p2;
                    int intValue = (Integer) p3;
                    return NftScreenKt.mineOffersList(data, book, onSelect, scope, composer, intValue);
                }
        }
    }
}
