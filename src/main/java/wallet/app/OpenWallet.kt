package wallet.app

import xts.vault.Vault

/** Opens [w] in [vault] with [secret]. */
internal fun openWallet(vault: Vault, w: Vault.Wallet, secret: String) =
    vault.open(w.id, secret)
