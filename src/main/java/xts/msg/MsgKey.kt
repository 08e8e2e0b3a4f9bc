package xts.msg

import alneza.Xrpl
import xts.keys.KeyPair

/** The key that signs for the account paying for messages: secp256k1 or Ed25519. */
sealed class MsgKey {
    abstract val address: String

    /** The 33-byte public key as the ledger shows it. */
    abstract val publicKey: UByteArray

    /** Scrub the private key. */
    abstract fun wipe()

    class Secp(val keys: KeyPair) : MsgKey() {
        override val address: String get() = keys.address
        override val publicKey: UByteArray get() = keys.publicKey
        override fun wipe() {
            keys.wipe()
        }
    }

    class Ed(val wallet: Xrpl.Wallet) : MsgKey() {
        override val address: String get() = wallet.address
        override val publicKey: UByteArray get() = wallet.publicKey
        override fun wipe() {
            wallet.secretKey.fill(0u)
            wallet.ed25519Seed.fill(0u)
            wallet.entropy.fill(0u)
        }
    }
}
