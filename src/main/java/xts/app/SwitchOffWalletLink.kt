package xts.app

import xts.msg.Link
import xts.vault.Vault
import wallet.app.*

/**
 * Throws NullPointerException when Chain.node is null.
 */
suspend fun switchOffWalletLink(w: Vault.Wallet): Any? =
    Link.pointer(Chain.node!!, w.address)
