package alneza

import com.ionspin.kotlin.crypto.hash.Hash
import com.ionspin.kotlin.crypto.signature.Signature

/**
 * XRPL binary serialization, base58, address derivation, Ed25519 seeds and signing.
 *
 * Every field in a transaction is keyed by a (type, nth) pair. The type picks
 * how to interpret the bytes; the nth separates two fields of the same type.
 * Serializing means writing the fields in ascending (type, nth) order, each
 * with its header.
 */
object Xrpl {

    /** One numbered slot in a transaction. */
    enum class Field(val type: Int, val nth: Int) {
        /**
         * Declaration order has no effect, since encodeObject sorts by type and then nth.
         */
        TransactionType(1, 2),
        Flags(2, 2),
        Sequence(2, 4),
        LastLedgerSequence(2, 27),

        Amount(6, 1),
        Fee(6, 8),

        SigningPubKey(7, 3),
        TxnSignature(7, 4),
        MessageKey(7, 2),

        MemoType(7, 12),
        MemoData(7, 13),

        Account(8, 1),
        Destination(8, 3),

        Memo(14, 10),
        RawTransaction(14, 34),

        Memos(15, 9),
        RawTransactions(15, 30);
    }

    /** A field's value, matched to the byte layout its type calls for. */
    sealed class Value {
        class U16(val v: Int) : Value()
        class U32(val v: Long) : Value()

        /** A drop count; it must not be negative. */
        class Drops(val v: Long) : Value()

        /** A variable-length field, held as bytes. */
        class Blob(val v: UByteArray) : Value()

        /** A 20-byte account id. */
        class Account(val v: UByteArray) : Value()

        /**
         * When nested, an object is closed with OBJECT_END.
         */
        class Obj(val v: List<Pair<Field, Value>>) : Value()

        /**
         * Each entry gets the header of entry and OBJECT_END, and ARRAY_END closes the whole list.
         */
        class Arr(val entry: Field, val v: List<List<Pair<Field, Value>>>) : Value()
    }

    /** An Ed25519 wallet derived from 16 bytes of seed entropy. */
    class Wallet(val entropy: UByteArray) : TxSigner {
        init {
            require(entropy.size == 16) { "an XRPL seed carries 16 bytes of entropy" }
        }

        /**
         * This is the same value sha512Half(entropy) would give.
         */
        val ed25519Seed: UByteArray = Hash.sha512(entropy).copyOfRange(0, 32)

        private val keyPair = Signature.seedKeypair(ed25519Seed)

        /** The public key as it appears in the ledger, one byte longer than the raw one. */
        val publicKey: UByteArray = ubyteArrayOf(0xEDu) + keyPair.publicKey

        val secretKey: UByteArray = keyPair.secretKey

        val accountId: UByteArray by lazy { accountIdFor(publicKey) }

        override val address: String by lazy { encodeAddress(accountId) }

        /** A secret derived from the entropy, separate from the signing key. */
        val identitySeed: UByteArray by lazy {
            // Appending the label makes this differ from ed25519Seed, even though both hash the
            // same entropy.
            sha512Half(entropy + "alneza/identity".encodeToByteArray().toUByteArray())
        }

        /** The seed in XRPL base58 form. */
        val seed: String by lazy {
            // This is the exact layout fromSeed checks: the three prefix bytes, then the 16
            // entropy bytes.
            base58Encode(PREFIX_ED_SEED.map { it.toUByte() }.toUByteArray() + entropy)
        }

        override val signingPubKey: UByteArray get() = publicKey

        override suspend fun sign(fields: List<Pair<Field, Value>>): Signed =
            signTransaction(fields, this)

        companion object {
            /** Reads an Ed25519 seed in base58 form; throws on anything else. */
            fun fromSeed(seed: String): Wallet {
                val bytes = base58Decode(seed)
                // After the checksum is stripped, a valid seed is 19 bytes: 3 prefix bytes plus 16
                // of entropy.
                require(bytes.size == PREFIX_ED_SEED.size + 16 &&
                    PREFIX_ED_SEED.indices.all { (bytes[it].toInt() and 0xFF) == PREFIX_ED_SEED[it] }
                ) { "not an Ed25519 XRPL seed" }
                return Wallet(bytes.copyOfRange(PREFIX_ED_SEED.size, bytes.size))
            }

            fun generate(random: Random = SecureRandom): Wallet = Wallet(random.bytes(16))
        }
    }

    /** A transaction with its signing key, and the bytes to sign. */
    class Unsigned(val fields: List<Pair<Field, Value>>, val data: UByteArray)

    /** A signed transaction: its serialized blob, its signature and its hash. */
    class Signed(val blob: UByteArray, val signature: UByteArray, val hash: UByteArray) {
        val blobHex: String get() = hex(blob)
        val hashHex: String get() = hex(hash)
    }

    // ---- Transaction types and flags ----

    const val TF_INNER_BATCH_TXN = 0x40000000
    const val TF_ALL_OR_NOTHING = 0x00010000

    const val TT_PAYMENT = 0
    const val TT_ACCOUNT_SET = 3

    const val TT_BATCH = 71

    // ---- Binary serialization ----

    private val PREFIX_SIGN = ubyteArrayOf(0x53u, 0x54u, 0x58u, 0x00u)
    private val PREFIX_HASH = ubyteArrayOf(0x54u, 0x58u, 0x4Eu, 0x00u)
    private const val OBJECT_END: UByte = 0xE1u
    private const val ARRAY_END: UByte = 0xF1u

    /** Canonical order: by type, then by number within a type. */
    fun encodeObject(fields: List<Pair<Field, Value>>): UByteArray =
        fields.sortedWith(compareBy({ it.first.type }, { it.first.nth })).fold(UByteArray(0)) {
                    bytes, (field, value) ->
            bytes + header(field) + encodeValue(field, value)
        }

    private fun encodeValue(field: Field, value: Value): UByteArray = when (value) {
        is Value.U16 -> be(value.v.toLong(), 2)
        is Value.U32 -> be(value.v, 4)

        is Value.Drops -> {
            require(value.v >= 0) { "a drop amount cannot be negative" }
            // The top bit stays clear and bit 62 is set, so 10 drops encode as 40 00 00 00 00 00
            // 00 0A. A negative value would set the top bit, and any value at or above 2^62
            // already overlaps bit 62.
            be(value.v or 0x4000000000000000L, 8)
        }

        is Value.Blob -> vlPrefix(value.v.size) + value.v

        is Value.Account -> {
            require(value.v.size == 20) { "an account id is 20 bytes" }
            vlPrefix(20) + value.v
        }

        is Value.Obj -> encodeObject(value.v) + OBJECT_END

        is Value.Arr ->
            value.v.fold(UByteArray(0)) { bytes, item ->
                bytes + header(value.entry) + encodeObject(item) + OBJECT_END
            } + ARRAY_END
    }

    /**
     * The field header is 1-3 bytes: type and nth each in 4 bits where they
     * fit, and signalled by a zero nibble and a following byte where they
     * do not.
     */
    private fun header(field: Field): UByteArray {
        val bytes = mutableListOf<UByte>()
        when {
            // Examples: Fee (6, 8) becomes 0x68, LastLedgerSequence (2, 27) becomes 0x20 0x1B, and
            // RawTransactions (15, 30) becomes 0xF0 0x1E. Values above 255 would be cut to their
            // low byte.
            field.type < 16 && field.nth < 16 ->
                bytes.add(((field.type shl 4) or field.nth).toUByte())
            field.type < 16 -> {
                bytes.add((field.type shl 4).toUByte())
                bytes.add(field.nth.toUByte())
            }
            // With a zero high nibble, the single byte here is nth and the type follows.
            field.nth < 16 -> {
                bytes.add(field.nth.toUByte())
                bytes.add(field.type.toUByte())
            }
            else -> {
                bytes.add(0u)
                bytes.add(field.type.toUByte())
                bytes.add(field.nth.toUByte())
            }
        }
        return bytes.toUByteArray()
    }

    /** The lowest [width] bytes of [value], most significant first. */
    private fun be(value: Long, width: Int) =
        UByteArray(width) { ((value ushr (8 * (width - 1 - it))) and 0xFF).toUByte() }

    /**
     * Examples: 33 gives 0x21, 200 gives 0xC1 0x07, 12480 gives 0xF0 0xFF, and 12481 gives 0xF1
     * 0x00 0x00.
     */
    internal fun vlPrefix(size: Int): UByteArray = when {
        size <= 192 -> ubyteArrayOf(size.toUByte())
        size <= 12480 -> {
            val v = size - 193
            ubyteArrayOf(((v shr 8) + 193).toUByte(), (v and 0xFF).toUByte())
        }
        size <= 918744 -> {
            val v = size - 12481
            ubyteArrayOf(
                ((v shr 16) + 241).toUByte(), ((v shr 8) and 0xFF).toUByte(), (v and 0xFF).toUByte()
            )
        }
        else -> throw IllegalArgumentException("$size bytes is too long for one field")
    }

    // ---- Signing ----

    /**
     * The fields with the given signing key in place, and the message to sign.
     *
     * SigningPubKey has to be in before the message is built: it is part of what
     * gets signed.
     */
    fun prepareSigning(fields: List<Pair<Field, Value>>, signingPubKey: UByteArray): Unsigned {
        require(fields.none { it.first == Field.TxnSignature }) {
            "sign the transaction before its signature is attached"
        }
        require(signingPubKey.size == 33) { "a signing key is 33 bytes" }

        // Any SigningPubKey already present is dropped, so the result holds exactly one. Appending
        // it last is harmless because encodeObject sorts.
        val signable = (fields.filter { it.first != Field.SigningPubKey } +
            (Field.SigningPubKey to Value.Blob(signingPubKey)) as Pair<Field, Value>)
        return Unsigned(signable, PREFIX_SIGN + encodeObject(signable))
    }

    /** Signs the fields with the wallet's Ed25519 key. */
    fun signTransaction(fields: List<Pair<Field, Value>>, wallet: Wallet): Signed {
        val unsigned = prepareSigning(fields, wallet.publicKey)
        return attachSignature(unsigned, Signature.detached(unsigned.data, wallet.secretKey))
    }

    fun attachSignature(unsigned: Unsigned, signature: UByteArray): Signed {
        require(signature.isNotEmpty()) { "an empty signature" }
        // TxnSignature joins only the final blob. The hash covers it, and the signed data never
        // does.
        val withSignature = unsigned.fields + (Field.TxnSignature to Value.Blob(signature))
        val blob = encodeObject(withSignature)
        // The hash is sha512Half of PREFIX_HASH followed by the full blob.
        return Signed(blob, signature, sha512Half(PREFIX_HASH + blob))
    }

    // ---- Addresses and base58 ----

    private const val ALPHABET =
        "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"
    private const val PREFIX_ACCOUNT = 0
    private val PREFIX_ED_SEED = intArrayOf(0x01, 0xE1, 0x4B)

    /**
     * RIPEMD-160 gives the 20 bytes that encodeAddress and Value.Account require.
     */
    fun accountIdFor(publicKey: UByteArray): UByteArray =
        Ripemd160.hash(Hash.sha256(publicKey))

    fun addressFor(publicKey: UByteArray): String = encodeAddress(accountIdFor(publicKey))

    /** Decodes XRPL base58, then checks and strips its 4-byte checksum. */
    fun base58Decode(text: String): UByteArray {
        val digits = mutableListOf<Int>()
        for (character in text) {
            val value = ALPHABET.indexOf(character)
            require(value >= 0) { "'$character' is not a base58 character" }
            var carry = value
            // digits holds the value in base 256, most significant byte first. Each character
            // multiplies it by 58 and adds the character's value.
            for (i in digits.indices.reversed()) {
                carry += digits[i] * 58
                digits[i] = carry and 0xFF
                carry = carry shr 8
            }
            while (carry > 0) {
                digits.add(0, carry and 0xFF)
                carry = carry shr 8
            }
        }
        // Each leading ALPHABET[0] character stands for one leading zero byte, which the
        // arithmetic above cannot produce.
        for (character in text) {
            if (character != ALPHABET[0]) break
            digits.add(0, 0)
        }
        val decoded = UByteArray(digits.size) { digits[it].toUByte() }

        // The body must keep at least one byte after the 4 checksum bytes.
        require(decoded.size > 4) { "base58 string is too short to carry a checksum" }
        val body = decoded.copyOfRange(0, decoded.size - 4)
        val check = decoded.copyOfRange(decoded.size - 4, decoded.size)
        require(body.checksum().contentEquals(check)) { "base58 checksum does not match" }
        return body
    }

    fun base58Encode(payload: UByteArray): String {
        val withChecksum = payload + payload.checksum()

        val digits = mutableListOf<Int>()
        val octets = IntArray(withChecksum.size) { withChecksum[it].toInt() }
        var start = 0
        // Each pass divides the remaining bytes by 58 in place, and the remainder is the next
        // digit, least significant first. start skips the zero bytes the quotient has shed.
        while (start < octets.size) {
            var carry = 0
            var newStart = -1
            for (i in start until octets.size) {
                carry = carry * 256 + octets[i]
                octets[i] = carry / 58
                carry %= 58
                if (newStart < 0 && octets[i] != 0) newStart = i
            }
            digits.add(carry)
            start = if (newStart < 0) octets.size else newStart
        }

        // Leading zero bytes carry no numeric value, so each one is written as ALPHABET[0].
        // Because PREFIX_ACCOUNT is zero, every address starts with that character.
        val zeros = withChecksum.takeWhile { it == 0.toUByte() }.size
        val builder = StringBuilder()
        repeat(zeros) { builder.append(ALPHABET[0]) }
        // The digits were produced least significant first, so they are written in reverse.
        for (digit in digits.asReversed()) builder.append(ALPHABET[digit])
        return builder.toString()
    }

    fun encodeAddress(accountId: UByteArray): String {
        require(accountId.size == 20) { "an account id is 20 bytes" }
        return base58Encode(ubyteArrayOf(PREFIX_ACCOUNT.toUByte()) + accountId)
    }

    /** Throws if the string is not a well-formed XRPL address. */
    fun decodeAddress(address: String): UByteArray {
        val decoded = base58Decode(address)
        // A valid address is one prefix byte followed by the 20-byte account id.
        require(decoded.size == 21 && decoded[0].toInt() == PREFIX_ACCOUNT) {
            "not a classic XRPL address"
        }
        return decoded.copyOfRange(1, 21)
    }

    // ---- Misc ----

    fun sha512Half(data: UByteArray): UByteArray = Hash.sha512(data).copyOfRange(0, 32)

    fun hex(b: UByteArray) = b.joinToString("") { it.toString(16).padStart(2, '0') }.uppercase()

    /** The first four bytes of a double SHA-256. */
    private fun UByteArray.checksum() = Hash.sha256(Hash.sha256(this)).copyOfRange(0, 4)

    // ---- Parsing of the scanned QR ----

    /**
     * The classic address in a scanned text, with any URI scheme and query
     * stripped, or null if there is none.
     */
    fun parseScannedAddress(scanned: String): String? {
        var text = scanned.trim()
        // Strip a URI scheme, if any.
        for (scheme in listOf("ripple:", "xrpl:", "xrpl-message:")) {
            if (text.startsWith(scheme, ignoreCase = true)) {
                text = text.substring(scheme.length).trim()
            }
        }
        // Anything from the first '?' or '&' onward is discarded.
        text = text.substringBefore('?').substringBefore('&').trim()
        // This length check rejects obvious non-addresses before any base58 work.
        if (text.length !in 25..35) return null
        // Any decoding failure yields null instead of propagating.
        return try {
            decodeAddress(text)
            text
        } catch (e: Exception) {
            null
        }
    }
}
