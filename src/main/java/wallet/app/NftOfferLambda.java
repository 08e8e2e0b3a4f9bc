/*
 * Holds an Nfts.Offer and an s0.X_2 value and, on invoke(), passes both, offer first, to one of
 * four NftScreenKt functions chosen by kind.
 */
package wallet.app;

import xts.tx.Nfts;

public final class NftOfferLambda implements m3.a_2 {
    public final int kind;
    public final Nfts.Offer offer;
    public final s0.X_2 callback;

    public NftOfferLambda(Nfts.Offer offer, s0.X_2 callback, int kind) {
        this.kind = kind;
        this.offer = offer;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Kinds 0, 1 and 2 map to selectAcceptOffer, setAcceptOffer and setCancelOffer; every
        // other kind reaches selectCancelOffer.
        switch (kind) {
            case 0:
                return NftScreenKt.selectAcceptOffer(offer, callback);
            case 1:
                return NftScreenKt.setAcceptOffer(offer, callback);
            case 2:
                return NftScreenKt.setCancelOffer(offer, callback);
            default:
                return NftScreenKt.selectCancelOffer(offer, callback);
        }
    }
}
