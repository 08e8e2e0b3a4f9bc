package xts.app

import androidx.compose.runtime.MutableState
import xts.vault.Vault

/**
 * Sets [walletId] to the id of [wallet].
 */
fun setWalletIdFromWallet(wallet: Vault.Wallet, walletId: MutableState<String>) {
    walletId.value = wallet.id
}
