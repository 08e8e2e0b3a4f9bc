package xts.keys

import fr.acinq.secp256k1.Secp256k1
import alneza.Xrpl

/** A secp256k1 key pair. */
class KeyPair(privateKey: UByteArray) {
    init {
        require(privateKey.size == 32) { "a secp256k1 private key is 32 bytes" }
    }

    /**
     * Copied, so wipe() never touches the caller's array, and later changes to that array never
     * reach this pair.
     */
    private val priv = privateKey.copyOf()
    /**
     * Derived once at construction, so publicKey, accountId and address stay usable after wipe().
     */
    val publicKey: UByteArray = compressedPublicKey(priv)
    val accountId: UByteArray by lazy { Xrpl.accountIdFor(publicKey) }
    val address: String by lazy { Xrpl.encodeAddress(accountId) }

    /** The private key. A copy: it stays inside the pair. */
    fun privateKey(): UByteArray = priv.copyOf()

    /** Scrubs the private key. */
    fun wipe() = priv.fill(0u)

    companion object {
        /**
         * The curve allows 1..n-1; a value outside that range is no
         * valid key at all.
         */
        fun isValidPrivate(k: UByteArray): Boolean = Secp256k1.secKeyVerify(k.toByteArray())

        // Returns the 33-byte compressed form of the public key.
        fun compressedPublicKey(priv: UByteArray): UByteArray =
            Secp256k1.pubKeyCompress(Secp256k1.pubkeyCreate(priv.toByteArray())).toUByteArray()
    }
}
