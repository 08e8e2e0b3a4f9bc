package alneza

/**
 * The message wire format: pure bytes in, bytes out, with no network access.
 */
object Wire {

    // ── Sizes ────────────────────────────────────────────────────────────

    const val VERSION = 2

    const val FLAG_NONE = 0

    /** Max bytes of an encrypted envelope in one Batch chunk. */
    const val CHUNK_PAYLOAD = 800

    /** Chunk header: msgId(8) | index(1) | count(1) | total len(2). */
    const val CHUNK_HEADER = 12

    /** Bounds on the number of chunks one message is split into. */
    const val MIN_CHUNKS = 2
    const val MAX_CHUNKS = 8

    /** Padded-envelope size buckets. */
    val PAD_BUCKETS: IntArray = Crypto.PAD_BUCKETS

    /** Header v2 — all fixed size. 98 bytes. */
    const val ENV_HEADER = 98

    /** MemoType of our memos; its bytes are the magic followed by the version. */
    const val MEMO_TYPE = "xm2"

    // ── Payload kinds — first byte of a packed payload ───────────────────

    const val KIND_TEXT = 0
    const val KIND_GROUP_INVITE = 1
    const val KIND_GROUP_REKEY = 2
    const val KIND_GROUP_CHAIN = 3
    const val KIND_FILE = 4

    // ── Chunks ───────────────────────────────────────────────────────────

    class Header(
        val version: Int, val flags: Int,
        val msgId: UByteArray, val ephPub: UByteArray,
        val n: Int, val prevN: Int, val tag: UByteArray,
        val prevHash: UByteArray,
        val prekeyId: UByteArray,
    )

    /** Result of building an envelope. `msgId` rides on every chunk so the
     *  recipient can group them; it is random and carries no information. */
    class Built(val envelope: UByteArray, val msgId: UByteArray)

    class NotOurs(message: String) : Exception(message)

    /**
     * Build a sealed, encrypted envelope, ready to be chunked and batched.
     *
     * Unless [keyPair] is given, a fresh ephemeral key pair is made on every call.
     * The header's `n` and `prevN` are filled with random bytes.
     */
    fun buildEnvelope(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        theirIdentityKey: UByteArray?,
        prekeyId: UByteArray,
        plaintext: UByteArray,
        senderAddr: String,
        recipientAddr: String,
        prevHash: UByteArray = UByteArray(0),
        keyPair: Pair<UByteArray, UByteArray>? = null,
        random: Random = SecureRandom,
    ): Built {
        require(plaintext.size <= MAX_PLAINTEXT) {
            "message too long (${plaintext.size} > $MAX_PLAINTEXT bytes)"
        }
        val eph = keyPair ?: Sealed.keyPair(random)
        val msgId = random.bytes(8)
        val secret = Sealed.detectSecret(identity, theirMessageKey, prekeyId)
        val tag = Crypto.detectionTag(secret, msgId)
        /**
         * Random n and prevN mean the header reveals nothing about chain position.
         */
        val counters = random.bytes(8)   // random n / prevN

        val header = Header(VERSION, FLAG_NONE, msgId, eph.second,
            readBe32(counters, 0), readBe32(counters, 4), tag, fixed32(prevHash), prekeyId)
        /**
         * The header is packed before sealing because its exact bytes are part of the AAD.
         */
        val headerBytes = packHeader(header)
        /**
         * Binding both addresses makes an envelope replayed between other addresses fail to open.
         */
        val aad = headerBytes + senderAddr.encodeToByteArray().toUByteArray() +
            recipientAddr.encodeToByteArray().toUByteArray()
        val sealed = Sealed.seal(identity, theirMessageKey, theirIdentityKey,
            plaintext, aad, eph, random)
        /**
         * An envelope is the 98-byte header followed by ciphertext, and the open functions split
         * it at ENV_HEADER.
         */
        return Built(headerBytes + sealed.ciphertext, msgId)
    }

    /** Open a 1:1 envelope built by [buildEnvelope]. */
    fun openEnvelope(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        theirIdentityKey: UByteArray?,
        envelope: UByteArray,
        senderAddr: String,
        recipientAddr: String,
    ): UByteArray {
        val h = parseHeader(envelope)
        // The AAD uses the received header bytes as they are, so any altered header byte makes
        // unseal fail.
        val aad = envelope.copyOfRange(0, ENV_HEADER) + senderAddr.encodeToByteArray().toUByteArray() +
            recipientAddr.encodeToByteArray().toUByteArray()
        return Sealed.unseal(identity, theirMessageKey, theirIdentityKey, h.ephPub,
            envelope.copyOfRange(ENV_HEADER, envelope.size), aad)
    }

    /**
     * Build an envelope encrypted with the group chain's message key. The group id
     * is bound into the AAD and the detection tag is derived from the group's
     * detect secret.
     */
    fun buildGroupEnvelope(
        group: Groups.Group,
        plaintext: UByteArray,
        senderAddr: String,
        prevHash: UByteArray = UByteArray(0),
        random: Random = SecureRandom,
    ): Built {
        require(plaintext.size <= MAX_PLAINTEXT) {
            "message too long (${plaintext.size} > $MAX_PLAINTEXT bytes)"
        }
        val msgId = random.bytes(8)
        // This step's message key and its index in the group chain.
        val (k, n) = group.encryptKey()

        // The index is XORed with a mask keyed by groupId and msgId, so only holders of the group
        // id can read it.
        val header = Header(
            VERSION, FLAG_NONE, msgId,
            group.senderHandle(random),   // sender handle, in the ephPub slot
            n xor nMask(group.groupId, msgId),   // masked message index
            readBe32(random.bytes(4), 0),     // prevN: random on a group chain
            Crypto.detectionTag(group.detectSecret, msgId), fixed32(prevHash),
            UByteArray(8),                 // prekeyId: zeroes on a group chain
        )
        val headerBytes = packHeader(header)
        // Group AAD holds the sender and the group id, with no recipient address.
        val sealed = Crypto.encrypt(k, plaintext,
            headerBytes + senderAddr.encodeToByteArray().toUByteArray() + group.groupId, random)
        return Built(headerBytes + sealed, msgId)
    }

    /**
     * Is this group envelope addressed to [group]? Compares the header's detection tag
     * with one derived from the group's detect secret.
     */
    fun isForGroup(envelope: UByteArray, group: Groups.Group): Boolean {
        // A malformed envelope yields false rather than an exception, so a scan over arbitrary
        // memos keeps going.
        val h = try { parseHeader(envelope) } catch (e: NotOurs) { return false }
        return Crypto.detectionTag(group.detectSecret, h.msgId).contentEquals(h.tag)
    }

    /** Open a group envelope and return the decrypted payload. */
    fun openGroupEnvelope(group: Groups.Group, envelope: UByteArray, senderAddr: String): UByteArray {
        val h = parseHeader(envelope)
        // XOR with the same mask restores the index the sender used.
        val k = group.decryptKey(h.ephPub, h.n xor nMask(group.groupId, h.msgId))
        val aad = envelope.copyOfRange(0, ENV_HEADER) + senderAddr.encodeToByteArray().toUByteArray() +
            group.groupId
        return Crypto.decrypt(k, envelope.copyOfRange(ENV_HEADER, envelope.size), aad)
    }

    /** Mask for the group message index carried in the header. */
    internal fun nMask(groupId: UByteArray, msgId: UByteArray): Int {
        // The "n-mask" suffix keeps this input distinct from the plain detection tag over msgId.
        val tag = Crypto.detectionTag(groupId, msgId + "n-mask".encodeToByteArray().toUByteArray())
        // This uses the first 4 bytes of the tag as the mask.
        return readBe32(tag, 0)
    }

    /** Split an encrypted envelope into chunks, each padded to a uniform size. */
    fun chunk(envelope: UByteArray, msgId: UByteArray,
              random: Random = SecureRandom): List<UByteArray> {
        // The cap is 800 × 8 = 6400 bytes, so the length fits the 16-bit field and the index and
        // count each fit one byte.
        require(envelope.size <= CHUNK_PAYLOAD * MAX_CHUNKS) {
            "envelope too large for one Batch"
        }
        val parts = ArrayList<UByteArray>()
        var off = 0
        while (off < envelope.size) {
            parts.add(envelope.copyOfRange(off, minOf(off + CHUNK_PAYLOAD, envelope.size)))
            off += CHUNK_PAYLOAD
        }
        // Even a tiny envelope is padded up to MIN so a one-chunk message looks
        // the same as a two-chunk one.
        while (parts.size < MIN_CHUNKS) parts.add(UByteArray(0))

        val total = parts.size
        return parts.mapIndexed { i, c ->
            val buf = msgId + ubyteArrayOf(i.toUByte(), total.toUByte()) +
                be16(envelope.size) + c
            // Each chunk is 12 + 800 = 812 bytes. The unused tail is random, so padding looks like
            // ciphertext, and the length field tells dechunk where the real bytes end.
            buf + random.bytes(CHUNK_PAYLOAD - c.size)
        }
    }

    /** Reassemble chunks back into the envelope. Strips padding. */
    @Throws(NotOurs::class)
    fun dechunk(chunks: List<UByteArray>): UByteArray {
        var msgId: ByteArray? = null
        var total = -1
        var realLen = -1
        val byIndex = LinkedHashMap<Int, UByteArray>()
        for (ch in chunks) {
            val b = ch.asByteArray()
            if (b.size != CHUNK_HEADER + CHUNK_PAYLOAD) throw NotOurs("wrong chunk size")
            val id = b.copyOfRange(0, 8)
            val idx = b[8].toInt() and 0xFF
            val tot = b[9].toInt() and 0xFF
            val len = ((b[10].toInt() and 0xFF) shl 8) or (b[11].toInt() and 0xFF)
            // The first chunk fixes msgId, count and length, and every later chunk must match all
            // three. Input order does not matter.
            if (msgId == null) { msgId = id; total = tot; realLen = len }
            else if (!id.contentEquals(msgId!!) || tot != total || len != realLen)
                throw IllegalArgumentException("chunks are from different messages")
            // A repeated index replaces the earlier chunk with the same index.
            byIndex[idx] = b.copyOfRange(CHUNK_HEADER, b.size).asUByteArray()
        }
        // An empty list ends here, because total is still -1.
        if (total < 0) throw IllegalArgumentException("no chunks")
        val missing = (0 until total).filter { it !in byIndex }
        require(missing.isEmpty()) { "missing chunk(s): $missing" }

        var out = UByteArray(0)
        // The `!!` cannot fail, because the missing-index check above has passed.
        for (i in 0 until total) out = out + byIndex[i]!!
        // For example, a 1000-byte envelope arrives as two chunks, 1600 bytes joined, and keeping
        // 1000 drops the random tail.
        return out.copyOfRange(0, realLen)
    }

    // ── Header and payload packing ───────────────────────────────────────

    fun packHeader(h: Header): UByteArray {
        require(h.msgId.size == 8 && h.ephPub.size == 32 && h.tag.size == 8 &&
            h.prevHash.size == 32 && h.prekeyId.size == 8) {
            "envelope header field of the wrong size"
        }
        // Version and flags keep only their low 8 bits. 1+1+8+32+4+4+8+32+8 = 98 bytes, which must
        // equal ENV_HEADER and the offsets in parseHeader.
        return ubyteArrayOf(h.version.toUByte(), h.flags.toUByte()) + h.msgId + h.ephPub +
            be32(h.n) + be32(h.prevN) + h.tag + h.prevHash + h.prekeyId
    }

    /** Prefix the body with its payload kind. */
    fun packPayload(kind: Int, body: UByteArray): UByteArray = ubyteArrayOf(kind.toUByte()) + body

    /** Split a payload into its kind and body. */
    fun unpackPayload(blob: UByteArray): Pair<Int, UByteArray> {
        if (blob.isEmpty()) throw NotOurs("empty payload")
        // The kind is 0..255 and is returned unchecked, so callers must handle unknown kinds.
        return Pair(blob[0].toInt(), blob.copyOfRange(1, blob.size))
    }

    // ── Padding (length-hide) ────────────────────────────────────────────
    // Plaintext is padded to one of the size buckets (Crypto.pad).

    /** Maximum plaintext that fits the largest bucket. */
    val MAX_PLAINTEXT = PAD_BUCKETS.last() - 4

    fun pad(plaintext: UByteArray, random: Random = SecureRandom): UByteArray = Crypto.pad(plaintext, random)

    /** Padded bytes -> raw bytes. */
    fun unpad(padded: UByteArray): UByteArray = Crypto.unpad(padded)

    // ── Decoy messages (anti-traffic-analysis) ───────────────────────────
    // A decoy is a well-formed set of chunks whose payload is random, so a
    // recipient can never decrypt it.

    fun decoyMessage(chunkCount: Int? = null, random: Random = SecureRandom): List<UByteArray> {
        // At least MIN_CHUNKS chunks are made, even if a smaller count is asked for.
        val m = maxOf(MIN_CHUNKS, chunkCount ?: Fees.decoyChunkCount(random))
        val msgId = random.bytes(8)                        // unique per batch
        // The declared length ends inside the last chunk, as a real one does. For example, m = 3
        // gives 1700..2300.
        val blen = (m - 1) * CHUNK_PAYLOAD + 100 + random.nextInt(701) // tail spans 100..800
        return (0 until m).map { i ->
            msgId + ubyteArrayOf(i.toUByte(), m.toUByte()) +
                be16(blen) + random.bytes(CHUNK_PAYLOAD)  // every payload fully random
        }
    }

    // ── Memo encoding ────────────────────────────────────────────────────
    // A chunk is opaque bytes; on the wire it rides in a MemoData field as hex.

    fun memoTypeHex(): String =
        MEMO_TYPE.encodeToByteArray()
            .joinToString("") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0') }
            .uppercase()

    /**
     * UByte.toString(16) is unsigned, so no masking is needed here, unlike the signed ByteArray in
     * memoTypeHex.
     */
    fun toMemoData(chunk: UByteArray): String =
        chunk
            .joinToString("") { b -> b.toString(16).padStart(2, '0') }
            .uppercase()

    @Throws(NotOurs::class)
    fun fromMemo(memoTypeHex: String, memoDataHex: String): UByteArray {
        // Odd-length or non-hex input is rethrown as NotOurs, so callers handle a single exception
        // type.
        val t = try { hexToBytes(memoTypeHex) } catch (e: Exception) { throw NotOurs("memo is not hex") }
        val magic = MEMO_TYPE.encodeToByteArray().map { it.toUByte() }
        // The first two bytes are the magic and the third is the version, so a mismatch in the
        // third byte alone is reported as unsupported version.
        if (t.size < 3 || t[0] != magic[0] || t[1] != magic[1])
            throw NotOurs("not our magic")
        if (t[2] != magic[2]) throw NotOurs("unsupported version")

        // A chunk is always exactly CHUNK_PAYLOAD plus its header; anything else
        // is not a chunk we would have written.
        val data = try { hexToBytes(memoDataHex) } catch (e: Exception) { throw NotOurs("memo is not hex") }
        // 812 bytes is 1624 hex characters.
        if (data.size != CHUNK_HEADER + CHUNK_PAYLOAD) throw NotOurs("wrong chunk size")
        return data
    }

    fun hexToBytes(s: String): UByteArray {
        require(s.length % 2 == 0) { "odd-length hex" }
        // toInt(16) throws NumberFormatException on a non-hex pair.
        return UByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toUByte() }
    }

    /** Does this envelope look addressed to us? Checks the detection tag without
     *  opening the seal. */
    fun isForMe(envelope: UByteArray, identity: Crypto.Identity, theirMessageKey: UByteArray): Boolean {
        // A malformed header or a failed secret derivation both mean not for us, never an error.
        val h = try { parseHeader(envelope) } catch (e: NotOurs) { return false }
        val secret = try {
            Sealed.detectSecret(identity, theirMessageKey, h.prekeyId)
        } catch (e: Exception) { return false }
        return Crypto.detectionTag(secret, h.msgId).contentEquals(h.tag)
    }

    fun parseHeader(envelope: UByteArray): Header {
        // Short input or an unknown version throws NotOurs, which the isFor* checks turn into
        // false.
        if (envelope.size < ENV_HEADER) throw NotOurs("too short to be an envelope")
        val version = envelope[0].toInt()
        if (version != VERSION) throw NotOurs("unknown envelope version $version")
        // Offsets are msgId 2..10, ephPub 10..42, n 42, prevN 46, tag 50..58, prevHash 58..90 and
        // prekeyId 90..98.
        return Header(
            version, envelope[1].toInt(),
            envelope.copyOfRange(2, 10), envelope.copyOfRange(10, 42),
            readBe32(envelope, 42), readBe32(envelope, 46),
            envelope.copyOfRange(50, 58), envelope.copyOfRange(58, 90),
            envelope.copyOfRange(90, 98),
        )
    }

    // ── Byte helpers ─────────────────────────────────────────────────────

    /** Truncate or zero-extend to exactly 32 bytes. */
    private fun fixed32(b: UByteArray): UByteArray =
        if (b.size >= 32) b.copyOfRange(0, 32) else b + UByteArray(32 - b.size)

    private fun be16(v: Int): UByteArray =
        ubyteArrayOf((v shr 8 and 0xFF).toUByte(), (v and 0xFF).toUByte())

    private fun be32(v: Int): UByteArray =
        ubyteArrayOf(
            (v shr 24 and 0xFF).toUByte(), (v shr 16 and 0xFF).toUByte(),
            (v shr 8 and 0xFF).toUByte(), (v and 0xFF).toUByte(),
        )

    /**
     * UByte.toInt() is 0..255, so no sign extension occurs. A top byte of 0x80 or more gives a
     * negative Int, which be32 writes back to the same bytes.
     */
    private fun readBe32(b: UByteArray, off: Int): Int =
        (b[off].toInt() shl 24) or (b[off + 1].toInt() shl 16) or
            (b[off + 2].toInt() shl 8) or b[off + 3].toInt()

}
