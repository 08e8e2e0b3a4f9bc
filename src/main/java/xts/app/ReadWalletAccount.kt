package xts.app

import xts.vault.Vault

/** Чтение состояния аккаунта кошелька с ноды ([xts.node.AccountReader.read]). */
suspend fun readWalletAccount(wallet: Vault.Wallet) =
    Chain.reader!!.read(wallet.address)
