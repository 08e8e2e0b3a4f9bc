package xts.app

import xts.vault.Vault
import wallet.app.*

/** Чтение состояния аккаунта кошелька с ноды ([xts.node.AccountReader.read]). */
internal suspend fun readWalletAccount(wallet: Vault.Wallet) =
    Chain.reader!!.read(wallet.address)
