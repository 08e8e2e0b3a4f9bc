package xts.app

import xts.vault.Vault

/**
 * Opens the wallet [id] in [vault] with the [typed] password and returns its
 * secret.
 */
fun unlockSecret(vault: Vault, id: String, typed: String): ByteArray =
    vault.open(id, typed)
