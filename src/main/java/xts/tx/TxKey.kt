package xts.tx

import alneza.Xrpl
import xts.keys.KeyPair

/**
 * The signing key for a wallet: an Ed25519 XRPL wallet or a secp256k1 key pair.
 */
sealed class TxKey {
    /**
     * Both subclasses set these once, at construction, from the wrapped key.
     */
    abstract val publicKeyHex: String
    abstract val address: String

    class Ed25519(
        val wallet: Xrpl.Wallet,
    ) : TxKey() {
        override val publicKeyHex: String = TxCodec.hex(wallet.publicKey)
        override val address: String = wallet.address
    }

    class Secp(
        val keys: KeyPair,
    ) : TxKey() {
        override val publicKeyHex: String = TxCodec.hex(keys.publicKey)
        override val address: String = keys.address
    }
}
