package xts.app

import xts.vault.Vault

/** Opens the wallet's key with the given secret. */
fun linkNowSecret(vault: Vault, wallet: Vault.Wallet, secret: String) = vault.open(wallet.id, secret)
