package xts.keys

import com.ionspin.kotlin.crypto.hash.Hash
import fr.acinq.secp256k1.Secp256k1
import alneza.Xrpl

/**
 * XRPL family seeds — human-typeable account secrets: 16 bytes of entropy,
 * base58-encoded behind a prefix that selects the curve:
 *
 *  - `s…`  — a secp256k1 seed. The 16 bytes are **not** the key: the key is the
 *            first valid scalar of SHA-512(data ‖ counter), counter starting at 0.
 *  - `sEd` — an ed25519 seed.
 */
object FamilySeed {

    enum class Type { SECP256K1, ED25519 }

    /** A parsed family seed: the 16 bytes of entropy and which curve it selects. */
    class Decoded(val entropy: UByteArray, val type: Type)

    /**
     * The single secp256k1 prefix byte gives a 17-byte payload; the three-byte ed25519 prefix
     * gives 19.
     */
    private const val PREFIX_SECP: UByte = 0x21u
    private val PREFIX_ED = ubyteArrayOf(0x01u, 0xe1u, 0x4bu)

    /** Parses a family-seed string; rejects anything that is not 16 bytes of secp256k1 or ed25519 entropy. */
    fun decode(seed: String): Decoded {
        // Surrounding whitespace is ignored; the payload is told apart only by its length and
        // leading bytes.
        val data = Xrpl.base58Decode(seed.trim())
        return when {
            // 17-byte secp256k1-format payload: prefix byte, then 16 bytes
            data.size == 17 && data[0] == PREFIX_SECP ->
                Decoded(data.copyOfRange(1, 17), Type.SECP256K1)

            // 19-byte payload: {0x01,0xe1,0x4b}, then 16 bytes
            data.size == 19 && data.copyOfRange(0, 3).contentEquals(PREFIX_ED) ->
                Decoded(data.copyOfRange(3, 19), Type.ED25519)

            else -> throw IllegalArgumentException(
                "not an XRPL family seed",
            )
        }
    }

    /** Encodes 16 bytes as a secp256k1-flavoured `s…` family seed. */
    fun encode(entropy: UByteArray): String {
        require(entropy.size == 16) { "a family seed carries 16 bytes of entropy" }
        return Xrpl.base58Encode(ubyteArrayOf(PREFIX_SECP) + entropy)
    }

    /**
     * Derives the secp256k1 signing keypair of [accountIndex] under this family
     * seed: the master scalar plus a sub-scalar found from the *master* public
     * key followed by the big-endian `uint32` index.
     */
    fun secp256k1(entropy: UByteArray, accountIndex: Int = 0): KeyPair {
        require(entropy.size == 16) { "a family seed carries 16 bytes of entropy" }
        // A non-negative Int fits the 4-byte big-endian index unchanged.
        require(accountIndex >= 0) { "account index must not be negative" }
        val masterScalar = firstScalar(entropy)
        // sub-scalar = first valid scalar of SHA-512(masterPublicKey ‖ index ‖ counter)
        val subScalar = firstScalar(
            KeyPair.compressedPublicKey(masterScalar) + be32(accountIndex.toLong()),
        )
        // The account key is the sum of the two scalars modulo the curve order.
        val key = Secp256k1.privKeyTweakAdd(
            masterScalar.toByteArray(),
            subScalar.toByteArray(),
        ).toUByteArray()
        // Only the summed key leaves this function; both inputs are zeroed.
        masterScalar.fill(0u)
        subScalar.fill(0u)
        return KeyPair(key)
    }

    /** First scalar valid in (0, secp256k1 order) from SHA-512(data ‖ counter), counter from 0. */
    private fun firstScalar(data: UByteArray): UByteArray {
        // The counter spans every 4-byte value, 0 to 0xFFFFFFFF, so be32 never truncates it.
        for (counter in 0..0xFFFFFFFFL) {
            // Only the first 32 of the 64 hash bytes become the candidate scalar.
            val scalar = Hash.sha512(data + be32(counter))
                .copyOfRange(0, 32)
            if (KeyPair.isValidPrivate(scalar)) return scalar
        }
        error("no valid scalar")
    }

    /**
     * Big-endian: 1 becomes 00 00 00 01.
     */
    private fun be32(value: Long): UByteArray =
        UByteArray(4) { ((value ushr (24 - it * 8)) and 0xff).toUByte() }

}
