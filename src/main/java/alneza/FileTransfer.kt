package alneza

import com.ionspin.kotlin.crypto.hash.Hash

/** A file split into numbered parts, each small enough to travel in one message. */
object FileTransfer {

    /**
     * Whole-file cap in bytes; split refuses anything larger and decode refuses a larger declared
     * total.
     */
    const val MAX_BYTES = 100_000

    const val ID_LEN = 16

    const val NAME_LEN = 64

    /** Seconds of sending time to expect per part. */
    const val SECONDS_PER_PART = 4

    // Bytes before the body in an encoded part: id, index, count, size,
    // hash, name length and the fixed-size name field.
    const val HEADER = 8 + 16 + 32 + 1 + NAME_LEN  // 121

    /** Body bytes per part: one message's plaintext less one byte and the header. */
    val PART_BYTES = Wire.MAX_PLAINTEXT - 1 - HEADER
    /**
     * Ceiling division, so a file of exactly MAX_BYTES still fits in MAX_PARTS parts. decode
     * rejects any larger count.
     */
    val MAX_PARTS = (MAX_BYTES + PART_BYTES - 1) / PART_BYTES

    /** One part of the file. Every part carries everything needed to place
     *  it, so they can land in any order. */
    class Part(
        val fileId: UByteArray,
        val index: Int,
        val count: Int,
        val totalBytes: Int,
        val sha256: UByteArray,
        val name: String,
        val body: UByteArray
    )

    class TooLarge(message: String) : Exception(message)

    /** Parts a file becomes. */
    fun partsFor(bytes: Int): Int = if (bytes <= 0) 0 else (bytes + PART_BYTES - 1) / PART_BYTES

    /** Seconds the whole file takes to send. */
    fun secondsFor(bytes: Int): Int = partsFor(bytes) * SECONDS_PER_PART

    /** Drops the whole file costs to send. */
    fun costDrops(bytes: Int): Int = partsFor(bytes) * Fees.priceDrops(8)

    /** The name as it will travel: path parts gone, length cut to the field. */
    fun fitName(name: String): String {
        // Handles both '/' and '\' separators, so only the last path component survives. NULs
        // become '_'.
        val base = name.substringAfterLast('/').substringAfterLast('\\')
            .replace('\u0000', '_').trim()
        val fallback = "file"
        val leaf = base.ifBlank { fallback }
        // The limit is in UTF-8 bytes, not characters, because the name field is a byte field.
        if (leaf.encodeToByteArray().size <= NAME_LEN) return leaf
        val dot = leaf.indexOf('.')
        // Uses the first dot, so "a.tar.gz" keeps ".tar.gz". A leading dot or a suffix over 10
        // chars is not treated as an extension.
        val ext = if (dot > 0 && leaf.length - dot <= 10) leaf.substring(dot) else ""
        val stem = leaf.substring(0, if (dot > 0) dot else leaf.length)
        var trimmed = stem
        // Cuts the stem one char at a time, so the extension survives. A 70-byte ASCII stem plus
        // ".txt" ends as 60 + 4 bytes.
        while ((trimmed + ext).encodeToByteArray().size > NAME_LEN && trimmed.isNotEmpty()) {
            trimmed = trimmed.dropLast(1)
        }
        return (trimmed + ext).ifBlank { fallback }
    }

    /** Split a file into parts. */
    fun split(name: String, bytes: UByteArray, random: Random = SecureRandom): List<Part> {
        // Empty input is refused here, so every part has a non-empty body.
        if (bytes.isEmpty()) throw TooLarge("that file is empty")
        if (bytes.size > MAX_BYTES) throw TooLarge(
            "that file is ${bytes.size} bytes; the limit is $MAX_BYTES")
        // All parts share one random id, which join uses to pick this file's parts out of a mixed
        // set.
        val fileId = random.bytes(16)
        val sha = Hash.sha256(bytes)
        val shortName = fitName(name)
        val count = partsFor(bytes.size)
        return (0 until count).map { i ->
            val from = i * PART_BYTES
            val to = minOf(from + PART_BYTES, bytes.size)
            Part(fileId, i, count, bytes.size, sha, shortName, bytes.copyOfRange(from, to))
        }
    }

    /** Put the file back together from a complete set of this file's parts;
     *  null if any are still missing. Refuses anything that doesn't hash
     *  to what the sender said it was. */
    @Throws(TooLarge::class)
    fun join(parts: Collection<Part>): UByteArray? {
        val first = parts.firstOrNull() ?: return null
        // Other files' parts are ignored. A repeated index collapses to one entry, so duplicates
        // can't make the count look complete.
        val mine = parts.filter { it.fileId.contentEquals(first.fileId) }.associateBy { it.index }
        if (mine.size < first.count) return null
        // Indices at or beyond count are ignored. A gap below count returns null from the fold.
        val out = (0 until first.count).fold(UByteArray(0)) { acc, i ->
            acc + (mine[i]?.body ?: return null)
        }
        // Size and hash come from the first part only. A later part disagreeing surfaces as a
        // mismatch here.
        if (out.size != first.totalBytes) throw TooLarge(
            "reassembled ${out.size} bytes, expected ${first.totalBytes}")
        if (!Hash.sha256(out).contentEquals(first.sha256))
            throw TooLarge("the file did not match its checksum")
        return out
    }

    private fun be16(v: Int) = ubyteArrayOf((v shr 8 and 0xFF).toUByte(), (v and 0xFF).toUByte())

    private fun be32(v: Int) = ubyteArrayOf((v shr 24 and 0xFF).toUByte(), (v shr 16 and 0xFF).toUByte(),
        (v shr 8 and 0xFF).toUByte(), (v and 0xFF).toUByte())

    /**
     * UByte.toInt never sign-extends, so each byte contributes 0..255.
     */
    private fun readBe16(bytes: UByteArray, at: Int) = (bytes[at].toInt() shl 8) or bytes[at + 1].toInt()

    private fun readBe32(bytes: UByteArray, at: Int) = (bytes[at].toInt() shl 24) or
        (bytes[at + 1].toInt() shl 16) or
        (bytes[at + 2].toInt() shl 8) or
        bytes[at + 3].toInt()

    // Layout: [file_id 16][index u16][count u16][total u32]
    // [sha256 32][name_len u8][name 64][body ...]

    fun encode(p: Part): UByteArray {
        val name = p.name.encodeToByteArray()
        val field = name.toUByteArray()
        // The length has to fit the u8 length byte and the fixed 64-byte field. fitName output
        // always does.
        require(field.size <= NAME_LEN) { "name too long after fitting" }
        // Zero padding puts the body at offset HEADER whatever the name length.
        return p.fileId + be16(p.index) + be16(p.count) + be32(p.totalBytes) +
            p.sha256 + ubyteArrayOf(name.size.toUByte()) + field + UByteArray(NAME_LEN - field.size) +
            p.body
    }

    fun decode(blob: UByteArray): Part {
        // Requires at least one body byte past the header.
        if (blob.size <= HEADER) throw IllegalArgumentException("not a file part")
        var at = 0
        val fileId = blob.copyOfRange(at, at + 16).also { at += 16 }
        val index = readBe16(blob, at).also { at += 2 }
        val count = readBe16(blob, at).also { at += 2 }
        val total = readBe32(blob, at).also { at += 4 }
        val sha = blob.copyOfRange(at, at + 32).also { at += 32 }
        val nameLen = blob[at++].toInt()
        // Range checks come before the name read. nameLen <= NAME_LEN keeps that read inside the
        // header.
        if (count !in 1..MAX_PARTS) throw IllegalArgumentException("implausible part count $count")
        if (index !in 0 until count) throw IllegalArgumentException("part $index of $count")
        if (total !in 1..MAX_BYTES) throw IllegalArgumentException("implausible file size $total")
        if (nameLen > NAME_LEN) throw IllegalArgumentException("bad name length")
        // Advances by the full field, skipping the padding, not by nameLen.
        val name = blob.copyOfRange(at, at + nameLen).toByteArray().decodeToString().also { at += NAME_LEN }
        return Part(fileId, index, count, total, sha, name, blob.copyOfRange(at, blob.size))
    }
}
