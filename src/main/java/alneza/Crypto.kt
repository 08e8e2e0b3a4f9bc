package alneza

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.ionspin.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.ionspin.kotlin.crypto.generichash.GenericHash
import com.ionspin.kotlin.crypto.hash.Hash
import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import com.ionspin.kotlin.crypto.signature.Signature
import com.ionspin.kotlin.crypto.signature.SignatureKeyPair

/** Identity, AEAD, padding, HKDF. */
object Crypto {

    const val KEY_LEN = 32
    const val NONCE_LEN = 24
    /**
     * One 0xED prefix byte plus the 32-byte Ed25519 public key.
     */
    const val MESSAGE_KEY_LEN = 33
    const val MAX_SKIP = 256
    const val MAX_SKIPPED_TOTAL = 512
    private const val ED25519_PREFIX: UByte = 0xEDu

    /**
     * The largest plaintext that fits is 6144 - 4 = 6140 bytes, because the length header takes 4.
     */
    val PAD_BUCKETS = intArrayOf(128, 512, 2048, 6144)

    // libsodium-kotlin MUST be initialized before any crypto op.
    fun init() {
        // The guard keeps repeated calls from initializing twice.
        if (!LibsodiumInitializer.isInitialized()) LibsodiumInitializer.initializeWithCallback {}
    }

    fun isReady(): Boolean = LibsodiumInitializer.isInitialized()

    /**
     * Callers that must not run a crypto op before setup finishes can suspend here instead.
     */
    suspend fun initAndWait() {
        if (!LibsodiumInitializer.isInitialized()) LibsodiumInitializer.initialize()
    }

    // ── Identity ──────────────────────────────────────────────────────────

    class Identity(seed: UByteArray) {

        /**
         * Derived only from the seed, which libsodium takes as 32 bytes: the same seed always
         * gives the same identity.
         */
        private val keyPair: SignatureKeyPair = Signature.seedKeypair(seed)
        private val expandedSecret: UByteArray get() = keyPair.secretKey

        // The private half of the Diffie-Hellman agreement.
        internal val dhPrivate: UByteArray get() = Signature.ed25519SkToCurve25519(expandedSecret)

        // The public half of the agreement. Note it is NOT the same bytes as the signing public
        // key: Ed25519 keys and Curve25519 keys are different shapes on a different curve, and the
        // conversion is one way. libsodium supplies both.
        val dhPublic: UByteArray get() = Signature.ed25519PkToCurve25519(keyPair.publicKey)

        /**
         * Each side combines its own private key with the other's public key, and both arrive at
         * the same 32 bytes.
         */
        fun dh(theirDhPublic: UByteArray): UByteArray =
            ScalarMultiplication.scalarMultiplication(dhPrivate, theirDhPublic)

        // The Ed25519 signing secret.
        internal val signingSecret: UByteArray get() = keyPair.secretKey

        // The 32-byte Ed25519 public key.
        val ed25519Public: UByteArray get() = keyPair.publicKey

        // The address-independent identity: 0xED || ed25519Public.
        val messageKey: UByteArray get() = ubyteArrayOf(ED25519_PREFIX) + keyPair.publicKey

        companion object {
            // Extract the DH public key from a published MessageKey.
            fun dhPublicFromMessageKey(mk: UByteArray): UByteArray {
                // Length and prefix are checked before byte 0 is dropped, so only a 33-byte 0xED
                // key is converted.
                require(mk.size == MESSAGE_KEY_LEN && mk[0] == ED25519_PREFIX) {
                    "not an Ed25519 MessageKey (0xED followed by 32 bytes)"
                }
                return Signature.ed25519PkToCurve25519(mk.copyOfRange(1, 33))
            }
        }
    }

    // ── AEAD ─────────────────────────────────────────────────────────────

    fun aeadEncrypt(key: UByteArray, nonce: UByteArray, plaintext: UByteArray, aad: UByteArray): UByteArray =
        AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(plaintext, aad, nonce, key)

    fun aeadDecrypt(key: UByteArray, nonce: UByteArray, ciphertext: UByteArray, aad: UByteArray): UByteArray =
        AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(ciphertext, aad, nonce, key)

    // Pad, encrypt with a fresh random nonce, and frame as nonce || ciphertext.
    fun encrypt(key: UByteArray, plaintext: UByteArray, aad: UByteArray, random: Random = SecureRandom): UByteArray {
        // A 24-byte XChaCha20 nonce is long enough to draw at random for every message. It travels
        // in the clear at the front of the frame.
        val n = random.bytes(NONCE_LEN)
        return n + aeadEncrypt(key, n, pad(plaintext, random), aad)
    }

    // Split frame, decrypt, unpad.
    fun decrypt(key: UByteArray, blob: UByteArray, aad: UByteArray): UByteArray {
        require(blob.size >= NONCE_LEN) { "too short to hold a nonce" }
        // unpad only receives bytes that passed the Poly1305 tag check.
        return unpad(aeadDecrypt(key, blob.copyOfRange(0, NONCE_LEN), blob.copyOfRange(NONCE_LEN, blob.size), aad))
    }

    /**
     * An 8-byte keyed BLAKE2b of the message id, with the secret as the key.
     */
    fun detectionTag(secret: UByteArray, msgId: UByteArray): UByteArray =
        GenericHash.genericHash(msgId, 8, secret)

    // ── Padding ──────────────────────────────────────────────────────────

    // Frame as a 4-byte big-endian length, the plaintext, then random fill up to the first bucket
    // that holds it.
    fun pad(plaintext: UByteArray, random: Random = SecureRandom): UByteArray {
        for (bucket in PAD_BUCKETS) {
            // A 100-byte plaintext needs 104 bytes, so it pads to 128. A 200-byte one pads to 512.
            if (plaintext.size + 4 <= bucket) {
                val body = be32(plaintext.size) + plaintext
                // The fill is random rather than zeros.
                return body + random.bytes(bucket - body.size)
            }
        }
        throw IllegalArgumentException("message too long for one Batch")
    }

    // Strip the pad. Returns the inner plaintext bytes.
    fun unpad(padded: UByteArray): UByteArray {
        require(padded.size >= 4) { "bad padding" }
        val len = (padded[0].toInt() and 0xFF shl 24) or
                (padded[1].toInt() and 0xFF shl 16) or
                (padded[2].toInt() and 0xFF shl 8) or
                (padded[3].toInt() and 0xFF)
        // The length is bounded by what is actually present. A header with its top bit set reads
        // as negative and is rejected.
        require(len in 0..(padded.size - 4)) { "bad padding" }
        return padded.copyOfRange(4, 4 + len)
    }

    private fun be32(v: Int) = ubyteArrayOf(
        ((v shr 24) and 0xFF).toUByte(), ((v shr 16) and 0xFF).toUByte(),
        ((v shr 8) and 0xFF).toUByte(), (v and 0xFF).toUByte(),
    )

    // ── HKDF ─────────────────────────────────────────────────────────────
    fun hkdf(material: UByteArray, info: ByteArray, salt: UByteArray? = null, length: Int = 32): UByteArray {
        // HKDF-SHA256 extract step: with no salt, 32 zero bytes (one hash length) are used.
        val prk = hmacSha256(salt ?: UByteArray(32), material)
        var out = UByteArray(0)
        var block = UByteArray(0)
        var i = 1
        while (out.size < length) {
            // Expand step: each block is HMAC(prk, previous block || info || counter), with the
            // counter starting at 1.
            block = hmacSha256(prk, block + info.toUByteArray() + ubyteArrayOf(i.toUByte()))
            out += block
            i++
        }
        return out.copyOfRange(0, length)
    }

    // HMAC-SHA256
    fun hmacSha256(key: UByteArray, message: UByteArray): UByteArray {
        var k = key
        // Keys longer than the 64-byte SHA-256 block are hashed first, then every key is
        // zero-filled to 64.
        if (k.size > 64) k = Hash.sha256(k)
        k = k + UByteArray(64 - k.size)
        // 0x36 and 0x5c are the HMAC inner and outer pad bytes.
        val innerPad = UByteArray(64) { (k[it].toInt() xor 0x36).toUByte() }
        val outerPad = UByteArray(64) { (k[it].toInt() xor 0x5c).toUByte() }
        val inner = Hash.sha256(innerPad + message)
        return Hash.sha256(outerPad + inner)
    }
}
