/*
 * Zero-argument callback over one wallet: kind 0 yields its computed address, and any other kind
 * yields its computed seed.
 */
package alneza;

public final class WalletSupplier implements callbacks.ActionCallback {
    public final int kind;
    public final alneza.Xrpl.Wallet wallet;
    public WalletSupplier(alneza.Xrpl.Wallet wallet, int kind) {
        this.kind = kind;
        this.wallet = wallet;
    }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return Xrpl.Wallet.computeAddress(wallet);
            default:
                return Xrpl.Wallet.computeSeed(wallet);
        }
    }
}
