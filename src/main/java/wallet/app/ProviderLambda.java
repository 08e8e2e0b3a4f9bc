/*
 * Carries no captured values, only a kind, and on invoke() returns the result of one of seven
 * no-argument calls picked by it.
 */
package wallet.app;

public final class ProviderLambda implements m3.a_2 {
    public final int kind;

    public ProviderLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 5 are matched exactly; any other kind, negatives included, returns
        // Vaults.currentMillis().
        switch (kind) {
            case 0:
                return HomeKt.homeBanner();
            case 1:
                return HomeKt.homeEmpty();
            case 2:
                return MessagesKt.messagesScreenEmpty();
            case 3:
                return MessagesKt.messagesScreenNew();
            case 4:
                return TopUps.walletList();
            case 5:
                return Tr.availableLanguages();
            default:
                return Vaults.currentMillis();
        }
    }
}
