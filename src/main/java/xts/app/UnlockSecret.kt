package xts.app

import xts.vault.Vault
import xts.vault.WalletSecret

/**
 * Opens the wallet [id] in [vault] with the [typed] password and returns its
 * secret.
 */
fun unlockSecret(vault: Vault, id: String, typed: String): WalletSecret =
    vault.open(id, typed)
