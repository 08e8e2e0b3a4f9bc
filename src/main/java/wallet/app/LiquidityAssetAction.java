/*
 * Zero-argument callback tied to one pool asset and an endpoint function: kind 0 passes both to
 * onAssetPicked, and any other kind passes them to onAssetSwapRequested.
 */
package wallet.app;

import xts.node.PoolAsset;

public final class LiquidityAssetAction implements callbacks.ActionCallback {
    public final PoolAsset asset;
    public final int kind;
    public final callbacks.BinaryFunction endpoint;
    public LiquidityAssetAction(callbacks.BinaryFunction endpoint, PoolAsset asset, int kind) {
        this.kind = kind;
        this.endpoint = endpoint;
        this.asset = asset;
    }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return LiquidityScreenKt.onAssetPicked(endpoint, asset);
            default:
                return LiquidityScreenKt.onAssetSwapRequested(endpoint, asset);
        }
    }
}
