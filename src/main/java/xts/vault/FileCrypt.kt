package xts.vault

import java.io.IOException
import alneza.Crypto
import alneza.Random
import alneza.SecureRandom

// Streaming file vault.
//
// Format XTSV1 (little-endian counters):
//   magic "XTSV1" • prefix(16) • body
//   body  := chunk*
//   chunk := sealedLen(be32, 16..1048592) || sealed
//   chunk plaintext ≤ 1 MiB
//
// Chunk i (0-based) uses nonce = prefix || LE64(counter=i); the prefix is 16
// fresh random bytes for THIS file. Every chunk uses
// AAD = "xtsv1"||prefix||LE64(counter)||flag, with flag 0x01 on the final chunk
// and 0x00 otherwise, so reordered or truncated chunks fail to open.
//
// It is a BYTE machine over Source/Sink, so encryption composes with anything
// that streams.

@OptIn(ExperimentalUnsignedTypes::class)
object FileCrypt {
    private val MAGIC = "XTSV1".encodeToByteArray()
    private const val PREFIX = 16
    const val CHUNK = 1_048_576

    private const val TAG = 16
    const val MAX_BYTES = 100L * 1024 * 1024

    fun interface Source {
        @Throws(IOException::class, VaultTransfer.Damaged::class)
        fun read(buf: ByteArray): Int // -1 = end of data
    }

    fun interface Sink {
        @Throws(IOException::class)
        fun write(b: ByteArray)
    }

    // A Source over an in-memory array; every read is complete on sight.
    fun arraySource(b: ByteArray): Source {
        // The position lives in the closure, so each Source can be read through only once.
        var pos = 0
        return Source { buf ->
            if (pos >= b.size) -1
            else {
                val n = minOf(buf.size, b.size - pos)
                b.copyInto(buf, 0, pos, pos + n)
                pos += n
                n
            }
        }
    }

    // Thrown for everything that must read as "wrong key or damaged file".
    class Corrupt(message: String) : Exception(message)
    class TooBig : Exception("bigger than 100 MB")

    /**
     * Least significant byte first, so 258 becomes 02 01 00 00 00 00 00 00.
     */
    private fun le64(v: Long): UByteArray =
        UByteArray(8) { i -> ((v ushr (8 * i)) and 0xFF).toUByte() }

    /**
     * The 16-byte prefix plus 8 counter bytes gives a 24-byte nonce that differs for every chunk
     * of a file.
     */
    private fun nonce(prefix: UByteArray, ctr: Long): UByteArray = prefix + le64(ctr)
    /**
     * This gives 5 + 16 + 8 + 1 = 30 bytes.
     */
    private fun buildAad(prefix: UByteArray, ctr: Long, last: Boolean): UByteArray =
        "xtsv1".encodeToByteArray().toUByteArray() + prefix + le64(ctr) + ubyteArrayOf(if (last) 1u else 0u)

    /**
     * Most significant byte first, so 1048592 becomes 00 10 00 10.
     */
    private fun be32(n: Int): ByteArray = byteArrayOf(
        (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte(),
    )

    // Reads until `buf` is full or the source ends; returns the bytes read, or -1 if none.
    @Throws(IOException::class, VaultTransfer.Damaged::class)
    private fun fill(src: Source, buf: ByteArray): Int {
        var got = 0
        while (got < buf.size) {
            // Source.read takes no offset, so after the first read, a temporary array of exactly
            // the missing size is read into and then copied across.
            val part = if (got == 0) buf else ByteArray(buf.size - got)
            val n = src.read(part)
            // A read of 0 counts as end of data, the same as -1.
            if (n <= 0) break
            if (got > 0) part.copyInto(buf, got, 0, n)
            got += n
        }
        return if (got == 0) -1 else got
    }

    // Concatenates the chunks collected by a list-backed Sink.
    private fun join(parts: List<ByteArray>): ByteArray {
        val out = ByteArray(parts.sumOf { it.size })
        var offset = 0
        for (part in parts) {
            part.copyInto(out, offset)
            offset += part.size
        }
        return out
    }

    // Fresh random 256-bit key.
    fun newKey(random: Random = SecureRandom): UByteArray =
        random.bytes(32).toUByteArray()

    // Streams plaintext from `src` to `out` as an XTSV1 stream under `key`.
    // `random` supplies the per-file prefix. Returns plaintext bytes read.
    fun encrypt(key: UByteArray, src: Source, out: Sink, random: Random = SecureRandom, progress: (Long) -> Unit = { _ -> }): Long {
        require(key.size == 32)
        val prefix = random.bytes(PREFIX).toUByteArray()
        out.write(MAGIC); out.write(prefix.toByteArray())

        // The last chunk can only be known once a FOLLOWING read comes back
        // short, so a chunk is held one iteration before it ships: read(N+1)
        // decides whether chunk N was final.
        var pending = ByteArray(CHUNK)
        var refill = ByteArray(CHUNK)
        var grabbed = fill(src, pending)
        var plain = 0L; var ctr = 0L
        while (true) {
            // A short chunk already proves the source ended, so another read happens only after a
            // full one. Exactly 1 MiB of input gives one full chunk, flagged final once the next
            // fill returns -1.
            val nextGrabbed = if (grabbed == CHUNK) fill(src, refill) else 0
            val last = nextGrabbed <= 0
            // fill returns -1 for an empty source, which adds nothing.
            plain += (if (grabbed < 0) 0 else grabbed).toLong()
            // Counted before sealing, so data beyond 100 MiB (104857600 bytes, exactly 100 full
            // chunks) throws before its chunk is written. Earlier chunks are already in out.
            if (plain > MAX_BYTES) throw TooBig()
            val chunk = when {
                grabbed == CHUNK -> pending.toUByteArray()
                grabbed < 0 -> UByteArray(0)
                else -> pending.copyOf(grabbed).toUByteArray() // detach: pending is reused
            }
            val sealed = Crypto.aeadEncrypt(key, nonce(prefix, ctr), chunk, buildAad(prefix, ctr, last))
            out.write(be32(sealed.size)); out.write(sealed.toByteArray()); progress(plain)
            if (last) break
            // pending and refill swap roles between chunks — fewer
            // allocations than a freshly-built array per chunk.
            val t = pending; pending = refill; refill = t
            grabbed = nextGrabbed
            ctr++
        }   // an empty source still yields one EMPTY final chunk.
        return plain
    }

    // Single-array sibling of encrypt(): the array is the Source, the sealed
    // pieces are collected and joined.
    fun encryptBytes(key: UByteArray, plain: ByteArray, random: Random = SecureRandom): ByteArray {
        val chunks = ArrayList<ByteArray>()
        encrypt(key, arraySource(plain), Sink { chunks.add(it) }, random)
        return join(chunks)
    }

    // Streams an XTSV1 file from `src` to `out`. Returns plaintext bytes
    // written. Throws Corrupt for a wrong key, changed or truncated data,
    // or a file that is not a vault file.
    fun decrypt(key: UByteArray, src: Source, out: Sink, progress: (Long) -> Unit = { _ -> }): Long {
        require(key.size == 32)
        val head = ByteArray(MAGIC.size + PREFIX)
        if (fill(src, head) != head.size || !head.copyOf(MAGIC.size).contentEquals(MAGIC)) throw Corrupt("not a vault file")
        val prefix = head.copyOfRange(MAGIC.size, head.size).toUByteArray()
        var plain = 0L; var ctr = 0L
        val lenBuf = ByteArray(4)
        while (true) {
            // A stream cut at a chunk boundary ends here, because no chunk has yet opened with
            // flag 0x01.
            if (fill(src, lenBuf) != 4) throw Corrupt("the file ends early")
            val len = ((lenBuf[0].toInt() and 0xFF) shl 24) or
                ((lenBuf[1].toInt() and 0xFF) shl 16) or
                ((lenBuf[2].toInt() and 0xFF) shl 8) or
                (lenBuf[3].toInt() and 0xFF)
            // Checked before allocating, so a damaged length can ask for at most 1048592 bytes, a
            // 1 MiB plaintext plus the 16-byte tag.
            if (len !in TAG..(CHUNK + TAG)) throw Corrupt("bad chunk size")
            val sealed = ByteArray(len)
            if (fill(src, sealed) != len) throw Corrupt("the file ends early")
            // final-flag is untrusted framing, so the last chunk is the one
            // that opens under AAD flag 0x01.
            var lastChunk = false
            // Flag 0x00 is tried first because most chunks are not final, so the final chunk is
            // opened twice.
            val opened = try {
                Crypto.aeadDecrypt(key, nonce(prefix, ctr), sealed.toUByteArray(), buildAad(prefix, ctr, false))
            } catch (e: Exception) {
                lastChunk = true
                try { Crypto.aeadDecrypt(key, nonce(prefix, ctr), sealed.toUByteArray(), buildAad(prefix, ctr, true)) }
                catch (e2: Exception) { throw Corrupt("chunk ${ctr + 1} doesn't open: wrong key or changed") }
            }
            out.write(opened.toByteArray()); plain += opened.size; progress(plain)
            if (lastChunk) {
                // This one-byte probe refuses anything after the final chunk instead of ignoring
                // it.
                if (src.read(ByteArray(1)) > 0) throw Corrupt("extra data after the last chunk")
                return plain
            }
            ctr++
        }
    }

    // Single-array sibling of decrypt().
    fun decryptBytes(key: UByteArray, blob: ByteArray): ByteArray {
        val chunks = ArrayList<ByteArray>()
        decrypt(key, arraySource(blob), Sink { chunks.add(it) })
        return join(chunks)
    }
}
