/*
 * Passes an id and the typed text to the vault's open, returning its result.
 */
package xts.app

import xts.vault.Vault

suspend fun openVaultCoroutine(vault: Vault, id: String, typed: String): Any? {
        return vault.open(id, typed)
}
