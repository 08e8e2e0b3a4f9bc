/*
 * Derives per-message keys from X25519 agreements between an identity, an optional recipient
 * prekey and a one-time ephemeral key, then encrypts with them. seal and unseal both go through
 * messageKey, which computes the same three agreements from opposite sides and joins them in a
 * fixed order, so both ends reach one key. detectSecret is a separate derivation from the identity
 * agreement alone, bound to a prekey id.
 */
package alneza

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication

object Sealed {

    private val DETECT_INFO = "alneza/pair-detect".encodeToByteArray()

    private val KEY_INFO = "alneza/sealed-message-key".encodeToByteArray()

    val NO_PREKEY: UByteArray = UByteArray(8)

    class SealedMessage(val ephPublic: UByteArray, val ciphertext: UByteArray)

    fun detectSecret(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        prekeyId: UByteArray,
    ): UByteArray {
        // Uses the same identity agreement as messageKey, but a distinct HKDF info string
        // separates this output from message keys.
        val shared = identity.dh(Crypto.Identity.dhPublicFromMessageKey(theirMessageKey))
        return Crypto.hkdf(shared, DETECT_INFO, prekeyId, 32)
    }

    fun seal(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        prekey: UByteArray?,
        plaintext: UByteArray,
        aad: UByteArray,
        ephemeral: Pair<UByteArray, UByteArray>? = null,
        random: Random = SecureRandom,
    ): SealedMessage {
        // A caller-supplied ephemeral pair makes the output reproducible; otherwise a fresh pair
        // is drawn for each message.
        val pair = ephemeral ?: keyPair(random)
        val ephPriv = pair.first
        val ephPub = pair.second
        val messageKey = messageKey(identity, theirMessageKey, prekey, ephPriv, ephPub, true)
        return SealedMessage(ephPub, Crypto.encrypt(messageKey, plaintext, aad, random))
    }

    fun unseal(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        prekey: UByteArray?,
        ephPub: UByteArray,
        blob: UByteArray,
        aad: UByteArray,
    ): UByteArray {
        // No ephemeral private key here: the receiver replaces it with its prekey private key and
        // its identity.
        val messageKey = messageKey(identity, theirMessageKey, prekey, null, ephPub, false)
        return Crypto.decrypt(messageKey, blob, aad)
    }

    internal fun messageKey(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        prekey: UByteArray?,
        ephPriv: UByteArray?,
        ephPub: UByteArray,
        sending: Boolean,
    ): UByteArray {
        val theirPub = Crypto.Identity.dhPublicFromMessageKey(theirMessageKey)
        // Each receiving entry mirrors the sending entry at the same index (identity with prekey,
        // ephemeral with identity, ephemeral with prekey). So when sending, prekey is the
        // recipient's public prekey, and when receiving it is that prekey's private half.
        val shared = when {
            sending -> {
                if (ephPriv == null) {
                    throw IllegalArgumentException("sending needs the ephemeral private key")
                }
                listOf(
                    if (prekey != null) identity.dh(prekey) else UByteArray(0),
                    dh(ephPriv, theirPub),
                    if (prekey != null) dh(ephPriv, prekey) else UByteArray(0),
                )
            }
            else -> {
                listOf(
                    if (prekey != null) dh(prekey, theirPub) else UByteArray(0),
                    identity.dh(ephPub),
                    if (prekey != null) dh(prekey, ephPub) else UByteArray(0),
                )
            }
        }
        var combined = shared[0] + shared[1] + shared[2]
        // The identity agreement is mandatory; the prekey parts are optional.
        if (shared[1].isEmpty()) {
            throw IllegalStateException("no identity agreement - cannot derive a key")
        }
        // The ephemeral public key also feeds HKDF, tying the key to this message.
        return Crypto.hkdf(combined, KEY_INFO, ephPub, 32)
    }

    fun keyPair(random: Random = SecureRandom): Pair<UByteArray, UByteArray> {
        val privKey = random.bytes(32)
        val pubKey = ScalarMultiplication.scalarMultiplicationBase(privKey)
        return Pair(privKey, pubKey)
    }

    fun dh(private: UByteArray, public: UByteArray): UByteArray {
        return ScalarMultiplication.scalarMultiplication(private, public)
    }
}
