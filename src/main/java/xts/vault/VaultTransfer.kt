package xts.vault

import alneza.Crypto
import alneza.Random
import alneza.SecureRandom

/**
 * Transfer of files between two devices under a shared key.
 *
 * Format: magic "XTSVAULT1", a mode byte, then for mode 'F' (key from a code) the
 * 16-byte salt; mode 'W' has nothing more. Then, for each file, an encrypted record
 * holding its meta, the body's length as a big-endian u64, and the body bytes as
 * read from the sender's source. A record is
 *   [u32 len] [24-byte nonce] [AEAD ciphertext]
 * with the record's index in its associated data. A final record
 * {"end":true,"count":n} closes the session, so a cut-off transfer is detected.
 */
object VaultTransfer {

    class Damaged(message: String) : Exception(message)

    // 31 symbols; look-alike characters (0/O, 1/I/L) are left out.
    const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    private const val NONCE = 24
    private const val MAX_RECORD = 65536
    private val MAGIC = "XTSVAULT1".encodeToByteArray()

    /** A fresh random 32-byte key. */
    fun newKey(random: Random = SecureRandom): UByteArray = random.bytes(32).toUByteArray()

    /** Twelve characters from [CODE_ALPHABET] in groups of four, about 59 bits. */
    fun newCode(random: Random = SecureRandom): String {
        val bytes = random.bytes(12)
        val raw = (0 until 12).map { CODE_ALPHABET[bytes[it].toInt().and(0xff) % CODE_ALPHABET.length] }
        return raw.chunked(4).joinToString("-") { it.joinToString("") }
    }

    /** Normalise a user-typed code: uppercase, drop everything outside the alphabet. */
    fun normaliseCode(typed: String): String =
        typed.uppercase().filter { it in CODE_ALPHABET }

    /** Derives the transfer key from a code with [PasswordLayer]. */
    fun keyFromCode(code: String, salt: UByteArray, cost: KdfCost = KdfCost.WALLET) =
        PasswordLayer.key(normaliseCode(code), salt, cost)

    /**
     * Inspect the first bytes of a stream. Returns ('W', null) for mode 'W',
     * ('F', salt) for mode 'F', or null when the stream does not start with a
     * vault transfer.
     */
    fun peek(head: ByteArray): Pair<Char, UByteArray?>? {
        if (head.size < MAGIC.size + 1 || !head.copyOf(MAGIC.size).contentEquals(MAGIC)) return null
        return when (head[MAGIC.size].toInt().toChar()) {
            'W' -> 'W' to null
            'F' -> if (head.size >= MAGIC.size + 1 + 16)
                'F' to head.copyOfRange(MAGIC.size + 1, MAGIC.size + 1 + 16).toUByteArray() else null
            else -> null
        }
    }

    private fun be32(n: Int) = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
    private fun u32(b: ByteArray) = ((b[0].toInt() and 0xff) shl 24) or ((b[1].toInt() and 0xff) shl 16) or
        ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)
    private fun be64(n: Long) = ByteArray(8) { (n ushr (8 * (7 - it))).toByte() }
    private fun be64(b: ByteArray) = b.fold(0L) { a, x -> (a shl 8) or (x.toLong() and 0xff) }
    private fun aad(i: Int) = "xtsvt1".encodeToByteArray().toUByteArray() + be32(i).toUByteArray()

    class Writer(
        private val key: UByteArray,
        private val out: FileCrypt.Sink,
        setupBytes: UByteArray? = null,    // the salt in mode 'F', null in mode 'W'
        private val random: Random = SecureRandom,
    ) {
        private var index = 0
        private var files = 0

        init {
            out.write(MAGIC)
            if (setupBytes == null) out.write(byteArrayOf('W'.code.toByte()))
            else { out.write(byteArrayOf('F'.code.toByte())); out.write(setupBytes.toByteArray()) }
        }

        private fun record(plain: String) {
            val nonce = random.bytes(NONCE).toUByteArray()
            val ct = Crypto.aeadEncrypt(key, nonce, plain.encodeToByteArray().toUByteArray(), aad(index++))
            out.write(be32(NONCE + ct.size))
            out.write(nonce.toByteArray())
            out.write(ct.toByteArray())
        }

        fun file(meta: String, size: Long, body: FileCrypt.Source, progress: (Long) -> Unit = {}) {
            record(meta)
            out.write(be64(size))
            var sent = 0L
            while (sent < size) {
                val n = minOf(MAX_RECORD.toLong(), size - sent).toInt()
                val buf = ByteArray(n)
                val read = body.read(buf)
                if (read <= 0) throw Damaged("a file ended early while sending")
                out.write(if (read == n) buf else buf.copyOf(read))
                sent += read
                progress(sent)
            }
            files++
        }

        fun finish() {
            record("""{"end":true,"count":$files}""")
        }
    }

    /** Reads exactly to fill [buf], or returns the short count only at end of stream. */
    private fun readFully(source: FileCrypt.Source, buf: ByteArray): Int {
        var pos = 0
        while (pos < buf.size) {
            val tmp = if (pos == 0) buf else ByteArray(buf.size - pos)
            val n = source.read(tmp)
            if (n <= 0) break
            if (pos > 0) tmp.copyInto(buf, pos, 0, n)
            pos += n
        }
        return pos
    }

    /**
     * Reads a whole transfer. Calls [onFile] for each file with its meta, its exact
     * byte count and a source over its body; whatever the callback leaves unread is
     * skipped. Returns the number of files, throws [Damaged] on any corruption.
     */
    fun read(key: UByteArray, src: FileCrypt.Source, onFile: (meta: String, size: Long, body: FileCrypt.Source) -> Unit): Int {
        val header = ByteArray(MAGIC.size + 1)
        if (readFully(src, header) != header.size || !header.copyOf(MAGIC.size).contentEquals(MAGIC)) {
            throw Damaged("not a vault transfer")
        }
        if (header[MAGIC.size].toInt().toChar() == 'F') {
            if (readFully(src, ByteArray(16)) != 16) throw Damaged("cut short")   // salt, unused on this side
        }
        var index = 0
        var files = 0
        while (true) {
            // Fixed-length fields must fill completely; a short read here is a cut-off
            // transfer.
            val lenBytes = ByteArray(4)
            if (readFully(src, lenBytes) != 4) throw Damaged("the transfer was cut short")
            val len = u32(lenBytes)
            if (len < NONCE + 16 || len > MAX_RECORD) throw Damaged("damaged record")
            val record = ByteArray(len)
            if (readFully(src, record) != len) throw Damaged("the transfer was cut short")
            val meta = try {
                val nonce = record.copyOf(NONCE).toUByteArray()
                val ct = record.copyOfRange(NONCE, len).toUByteArray()
                Crypto.aeadDecrypt(key, nonce, ct, aad(index++)).toByteArray().decodeToString()
            } catch (e: Exception) {
                break
            }
            if (meta.startsWith("""{"end":true""")) {
                // The end record declares how many files were sent; it must match.
                val declared = java.util.regex.Pattern.compile("\"count\":(\\d+)").matcher(meta)
                    .let { if (it.find()) it.group(1)?.toInt() else null }
                if (declared != files) throw Damaged("files are missing from the transfer")
                return files
            }
            val sizeBytes = ByteArray(8)
            if (readFully(src, sizeBytes) != 8) throw Damaged("the transfer was cut short")
            val size = be64(sizeBytes)
            if (size < 0) throw Damaged("damaged record")
            // Hands out at most the file's remaining bytes.
            var left = size
            val body = FileCrypt.Source { buf ->
                if (left <= 0L) -1
                else {
                    val want = minOf(buf.size.toLong(), left).toInt()
                    val n = if (want == buf.size) src.read(buf) else {
                        val tmp = ByteArray(want)
                        val got = src.read(tmp)
                        if (got > 0) tmp.copyInto(buf, 0, 0, got)
                        got
                    }
                    if (n <= 0) throw Damaged("the transfer was cut short")
                    left -= n
                    n
                }
            }
            onFile(meta, size, body)
            // Skip what the callback did not read so the next record lines up.
            val skip = ByteArray(MAX_RECORD)
            while (left > 0L) body.read(skip)
            files++
        }
        throw Damaged(if (index == 1) "wrong code or key" else "the transfer was changed")
    }
}
