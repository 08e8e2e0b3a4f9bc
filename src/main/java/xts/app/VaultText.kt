/*
 * Reads a vault entry's whole content and decodes it as UTF-8 text.
 */
package xts.app

import xts.vault.FileVault

fun vaultText(vault: FileVault, e: FileVault.Entry): String =
    vault.bytes(e.id).decodeToString()
