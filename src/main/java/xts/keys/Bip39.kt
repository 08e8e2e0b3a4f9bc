package xts.keys

import com.ionspin.kotlin.crypto.hash.Hash
import xts.i18n.Words

/**
 * BIP39 — phrase → seed and phrase ⇄ entropy: PBKDF2-HMAC-SHA512 for the
 * seed and SHA-256 for the entropy's checksum. The 2048-word English
 * wordlist lives in `Bip39Words.kt`.
 */
object Bip39 {

    /**
     * Every 3 words hold 33 bits: 32 of entropy and 1 of checksum. So 12–24 words cover 128–256
     * entropy bits.
     */
    val ALLOWED_WORD_COUNTS = setOf(12, 15, 18, 21, 24)

    /** Why a phrase was refused. */
    enum class Reason { WORD_COUNT, UNKNOWN_WORD, CHECKSUM }

    /** Unlike a bare [IllegalArgumentException], it carries what went wrong and which word. */
    class InvalidPhrase(val reason: Reason, val wordIndex: Int? = null) :
        IllegalArgumentException(reason.name + (wordIndex?.let { " (word ${it + 1})" } ?: ""))

    // word → its position in the English list, built on first use
    private val INDEX: Map<String, Int> by lazy {
        // A word's position is its 11-bit value, 0 to 2047.
        BIP39_ENGLISH.withIndex().associate { it.value to it.index }
    }

    fun isWord(word: String) = word in INDEX

    /** Wordlist entries that start with [prefix], capped at [limit]; none for an empty prefix. */
    fun suggest(prefix: String, limit: Int = 4): List<String> {
        // An empty prefix would otherwise match the whole list.
        if (prefix.isEmpty()) return emptyList()
        return BIP39_ENGLISH
            .filter { it.startsWith(prefix) }
            .take(limit)
    }

    /** Entropy → ordered 11-bit words per BIP39, checksum bits appended. */
    fun fromEntropy(entropy: UByteArray): List<String> {
        require(entropy.size in setOf(16, 20, 24, 28, 32)) {
            Words.t("phrase_bip39_entropy_is_16_32_bytes", "BIP39 entropy is 16-32 bytes in steps of 4")
        }
        // There is one checksum bit per 32 entropy bits: 16 bytes give 128 + 4 = 132 bits, which
        // is 12 words.
        val checksumLength = entropy.size * 8 / 32
        val bits = entropy.bitString() + Hash.sha256(entropy)
            .bitString().substring(0, checksumLength)
        return bits.chunked(11).map { BIP39_ENGLISH[it.toInt(2)] }
    }

    /**
     * Most significant bit first, padded to 8: 5 becomes "00000101".
     */
    private fun UByteArray.bitString(): String = joinToString("") { it.toString(2).padStart(8, '0') }

    /** Phrase → entropy (BIP39 checksum enforced, not just dictionary membership). */
    fun toEntropy(words: List<String>): UByteArray {
        if (words.size !in ALLOWED_WORD_COUNTS) {
            throw InvalidPhrase(Reason.WORD_COUNT)
        }
        // The exception gets the zero-based position; its message shows it one-based.
        val bits = words.withIndex().joinToString("") { (i, word) ->
            INDEX[word]?.toString(2)?.padStart(11, '0')
                ?: throw InvalidPhrase(Reason.UNKNOWN_WORD, i)
        }
        // The total is entropy × 33/32, so 24 words give 264 bits: 8 of checksum and 256 of
        // entropy.
        val checksumBits = bits.length / 33
        val entropyBits = bits.substring(0, bits.length - checksumBits)
        val entropy = UByteArray(entropyBits.length / 8) { entropyBits.substring(it * 8, it * 8 + 8).toInt(2).toUByte() }
        val expected = Hash.sha256(entropy).bitString().substring(0, checksumBits)
        if (bits.substring(entropyBits.length) != expected) {
            throw InvalidPhrase(Reason.CHECKSUM)
        }
        return entropy
    }

    /**
     * BIP39 seed from a phrase: PBKDF2-HMAC-SHA512, 2048 iterations, salt
     * `"mnemonic" + passphrase`, password = the NFKD phrase. This is the
     * root for [Bip32.xrpKeyPair].
     */
    fun seed(words: List<String>, passphrase: String = ""): UByteArray {
        // refuses a phrase with a bad word count, an unknown word or a bad checksum
        toEntropy(words)
        // Joined with single spaces, exactly as given; no lowercasing happens here.
        val mnemonic = words.joinToString(" ").nfkd().encodeToByteArray().toUByteArray()
        val salt = ("mnemonic" + passphrase.nfkd()).encodeToByteArray().toUByteArray()
        return Mac.pbkdf2Sha512(mnemonic, salt, 2048)
    }

    /**
     * Splits a typed phrase into words: NFKD, trimmed, lowercased and split on
     * whitespace, with empty pieces dropped.
     */
    fun words(phrase: String) = phrase.nfkd().trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

}
