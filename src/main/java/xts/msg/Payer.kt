package xts.msg

import xts.tx.TxKey
import xts.vault.Vault
import xts.vault.WalletSecret

/**
 * Which key pays for a wallet's messages: the separate messaging wallet when the wallet has
 * one, otherwise the wallet's own key.
 */
object Payer {

    /** What messaging keeps about the payer and the identity; no private key is kept. */
    fun setup(secret: WalletSecret, payer: Vault.MessagingPayer): MsgStore.Setup {
        val key = key(secret, payer)
        try {
            return MsgStore.Setup(key.address, key.publicKey.copyOf(), secret.identitySeed())
        } finally {
            key.wipe()
        }
    }

    fun key(secret: WalletSecret, payer: Vault.MessagingPayer): MsgKey =
        when (val tx = if (payer == Vault.MessagingPayer.SEPARATE) secret.messagingTxKey() else secret.txKey()) {
            is TxKey.Secp -> MsgKey.Secp(tx.keys)
            is TxKey.Ed25519 -> MsgKey.Ed(tx.wallet)
        }
}
