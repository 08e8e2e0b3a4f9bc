package xts.app

import xts.tx.Escrows
import xts.vault.Vault
import wallet.app.*

/** The escrows of [wallet]'s address, read from the node ([Escrows.list]). */
suspend fun listEscrows(wallet: Vault.Wallet) = Escrows.list(Chain.node!!, wallet.address)
