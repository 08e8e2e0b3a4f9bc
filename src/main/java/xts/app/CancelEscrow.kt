package xts.app

import xts.tx.Escrows
import xts.vault.Vault

/** Cancel [escrow] from [wallet]'s address ([Escrows.cancel]). */
suspend fun cancelEscrow(wallet: Vault.Wallet, escrow: Escrows.Escrow) =
    Escrows.cancel(wallet.address, escrow)
