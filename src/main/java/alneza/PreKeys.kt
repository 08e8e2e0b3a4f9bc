package alneza

import com.ionspin.kotlin.crypto.signature.Signature

/**
 * Signed pre-keys: short-lived X25519 keys a recipient publishes (memo `xp1`) so that senders
 * can mix a fresh agreement into each message. The ring keeps the private halves until they
 * expire, with a day of grace for messages still on their way.
 *
 * A published bundle is `public(32) | issued(8) | expires(8) | signature(64)`, the signature
 * being the identity's Ed25519 signature over [LABEL] followed by the first 48 bytes.
 */
object PreKeys {

    private val LABEL = "alneza/prekey".encodeToByteArray().toUByteArray()

    const val BUNDLE_LEN = 32 + 8 + 8 + 64
    const val GRACE_S = 86_400L
    const val ROTATE_MIN_S = 5 * 86_400L
    const val ROTATE_MAX_S = 10 * 86_400L

    /** One key pair; [id] is the first 8 bytes of the public key, as senders name it. */
    class PreKey(
        val public: UByteArray,
        val private: UByteArray,
        val issued: Long,
        val expires: Long,
    ) {
        val id: UByteArray get() = public.copyOfRange(0, 8)
    }

    /** What a verified bundle offers. */
    class Info(val prekey: UByteArray, val issued: Long)

    class BadPreKey(message: String) : Exception(message)

    /** Our keys by hex id, and when the next one is due. */
    class Ring {
        val keys: MutableMap<String, PreKey> = linkedMapOf()
        var rotateAt: Long = 0L

        /** Make a new key, schedule the next rotation, and return the key with its signed bundle. */
        fun rotate(identity: Crypto.Identity, now: Long, random: Random = SecureRandom): Pair<PreKey, UByteArray> {
            val (private, public) = Sealed.keyPair(random)
            val key = PreKey(public, private, now, now + ROTATE_MAX_S + GRACE_S)
            keys[Groups.hexOf(key.id)] = key
            rotateAt = now + ROTATE_MIN_S + random.nextInt((ROTATE_MAX_S - ROTATE_MIN_S).toInt())
            val body = key.public + be64(key.issued) + be64(key.expires)
            return key to (body + Signature.detached(LABEL + body, identity.signingSecret))
        }

        fun due(now: Long): Boolean = now >= rotateAt

        /** Drop keys past their expiry and grace. Returns how many went. */
        fun prune(now: Long): Int {
            val gone = keys.filterValues { it.expires + GRACE_S < now }.keys
            gone.forEach { keys.remove(it) }
            return gone.size
        }

        /** The private half named by [prekeyId], while it is still usable; null otherwise. */
        fun privateFor(prekeyId: UByteArray, now: Long): UByteArray? {
            val key = keys[Groups.hexOf(prekeyId)] ?: return null
            return if (key.expires + GRACE_S >= now) key.private else null
        }
    }

    /** Check a bundle against the identity key (0xED || Ed25519 public key) that should have signed it. */
    fun verifyBundle(blob: UByteArray, identityKey: UByteArray, now: Long): Info {
        if (blob.size != BUNDLE_LEN) throw BadPreKey("a pre-key bundle is $BUNDLE_LEN bytes")
        if (identityKey.size != Crypto.MESSAGE_KEY_LEN || identityKey[0] != 0xEDu.toUByte()) {
            throw BadPreKey("not an Ed25519 identity key")
        }
        val body = blob.copyOfRange(0, 48)
        try {
            Signature.verifyDetached(blob.copyOfRange(48, BUNDLE_LEN), LABEL + body, identityKey.copyOfRange(1, 33))
        } catch (e: Exception) {
            throw BadPreKey("the bundle's signature does not match")
        }
        val issued = readBe64(blob, 32)
        val expires = readBe64(blob, 40)
        if (expires <= now) throw BadPreKey("the pre-key has expired")
        if (issued > expires) throw BadPreKey("the pre-key's dates are out of order")
        return Info(blob.copyOfRange(0, 32), issued)
    }

    private fun be64(v: Long) = UByteArray(8) { ((v ushr (56 - 8 * it)) and 0xFF).toUByte() }

    private fun readBe64(b: UByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or b[off + i].toLong()
        return v
    }
}
