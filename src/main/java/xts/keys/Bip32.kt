package xts.keys

import fr.acinq.secp256k1.Secp256k1
import xts.i18n.Words

/**
 * BIP32 private-key derivation over secp256k1, for the curve XRPL uses by
 * default.
 *
 * Each child adds a 256-bit tweak to its parent's private key through
 * [Secp256k1]. [Node] pairs a key with its chain code.
 */
object Bip32 {

    /**
     * Indices at or above 2^31 are hardened; a Long keeps that bit from turning the value
     * negative.
     */
    private const val HARDENED = 0x80000000L

    /** "Bitcoin seed" — the BIP32 master-key HMAC key. */
    private val MASTER_KEY = "Bitcoin seed".encodeToByteArray().toUByteArray()

    class Node(val key: UByteArray, val chain: UByteArray)

    private fun master(seed: UByteArray): Node {
        val i = Mac.hmacSha512(MASTER_KEY, seed)
        val il = i.copyOfRange(0, 32)
        require(KeyPair.isValidPrivate(il)) { Words.t("phrase_invalid_master_key", "invalid master key") }
        return Node(il, i.copyOfRange(32, 64))
    }

    /**
     * Big-endian, 4 bytes: 0x8000002C (44') becomes 80 00 00 2C.
     */
    private fun ser32(i: Long): UByteArray =
        UByteArray(4) { ((i ushr (24 - it * 8)) and 0xff).toUByte() }

    private fun child(node: Node, index: Long): Node {
        // Hardened children hash 0x00 and the parent private key; normal ones hash the parent's
        // compressed public key. Both are followed by the index.
        val data = if (index >= HARDENED) {
            ubyteArrayOf(0u) + node.key + ser32(index)
        } else {
            KeyPair.compressedPublicKey(node.key) + ser32(index)
        }
        val i = Mac.hmacSha512(node.chain, data)
        val il = i.copyOfRange(0, 32)
        // An out-of-range tweak throws instead of moving on to the next index.
        require(KeyPair.isValidPrivate(il)) { Words.t("phrase_invalid_child_at_x", "invalid child at %1\$s", index) }
        val childKey = Secp256k1.privKeyTweakAdd(
            node.key.toByteArray(),
            il.toByteArray(),
        ).toUByteArray()
        return Node(childKey, i.copyOfRange(32, 64))
    }

    /**
     * Derives an XRPL secp256k1 account keypair from a BIP39 seed along the
     * BIP44 path `m/44'/144'/account'/0/index`. Each parent key is wiped once
     * its child exists.
     */
    fun xrpKeyPair(seed: UByteArray, account: Int = 0, index: Int = 0): KeyPair {
        // Both must be non-negative, so an Int index stays below 2^31 and the last step is never
        // hardened.
        require(account >= 0 && index >= 0)
        var node = master(seed)
        for (seg in listOf(HARDENED or 44L, HARDENED or 144L, account.toLong() or HARDENED, 0L, index.toLong())) {
            val next = child(
                node,
                seg,
            )
            node.key.fill(0u)
            node = next
        }
        val pair = KeyPair(
            node.key,
        )
        node.key.fill(0u)
        return pair
    }

    // the same path from a BIP39 phrase; the seed is wiped afterwards
    fun xrpKeyPair(words: List<String>, passphrase: String = "", account: Int = 0, index: Int = 0): KeyPair {
        val seed = Bip39.seed(words, passphrase)
        // The finally wipes the seed even when derivation throws.
        try {
            return xrpKeyPair(seed, account, index)
        } finally {
            seed.fill(0u)
        }
    }

}
