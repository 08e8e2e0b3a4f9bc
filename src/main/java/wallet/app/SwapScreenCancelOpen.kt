/*
 * Cancels an open swap order for the wallet's address, identified by the order's sequence.
 */
package wallet.app

import xts.tx.Swap
import xts.vault.Vault

internal suspend fun swapScreenCancelOpen(wallet: Vault.Wallet, order: Swap.Open) =
    Swap.cancel(wallet.address, order.sequence)
