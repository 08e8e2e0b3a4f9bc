/*
 * Passes the wallet address and target asset to Tokens.add.
 */
package wallet.app

import xts.tx.Tokens
import xts.vault.Vault

/**
 * The target needs a non-null issuer, or this throws.
 */
internal suspend fun swapScreenAddToken(wallet: Vault.Wallet, target: SwapAsset) =
    Tokens.add(wallet.address, target.code, target.issuer!!)
