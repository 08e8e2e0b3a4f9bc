package xts.app

import xts.vault.Vault

/** Checks the secret by opening the wallet's key, then wipes the opened key. */
fun exportKeys(vault: Vault, wallet: Vault.Wallet, secret: String) {
    // Only whether the open succeeds matters here, since the opened key is wiped at once.
    vault.open(wallet.id, secret).wipe()
}
