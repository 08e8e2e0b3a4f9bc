package xts.msg

import alneza.Crypto
import alneza.Groups
import alneza.PreKeys
import alneza.SecureRandom

/**
 * TransferBundle: seals a wallet's unexpired pre-keys, its message history, the attached files
 * and the conversation groups into one encrypted blob bound to an address, and opens such a blob
 * again.
 */
object TransferBundle {

    /** What a bundle holds once opened. */
    class Contents(
        val ring: PreKeys.Ring,
        val items: List<HistoryTransfer.Item>,
        /** name -> (kind, bytes) */
        val files: Map<String, Pair<String, ByteArray>>,
        /** item index -> file name */
        val itemFiles: Map<Int, String>,
        val groups: String?,
    )

    /** The prefix that marks a bundle. */
    private val MAGIC = "xtsbundle1".encodeToByteArray()

    /** The four bytes that open the sealed body. */
    private const val HEADER = "XTSB"

    /** Nonce length in bytes. */
    private const val NONCE = 24

    /** ASCII record and unit separators; both are blanked out of message text. */
    private const val RS = '\u001e'
    private const val US = '\u001f'

    /** Seal everything [c] holds into an opaque blob for [address].
     *
     * <p>[identitySeed] keys the encryption.  Pre-keys that expired more than a day before [now]
     * are left out.
     *
     * <p>Layout: magic, nonce, then the AEAD ciphertext with "xts-bundle|<address>" as associated
     * data.  Inside the AEAD: a header, the format byte 1, then sections of a one-byte tag, a
     * four-byte length and that many bytes. */
    fun export(
        identitySeed: UByteArray,
        address: String,
        c: Contents,
        now: Long,
    ): ByteArray {
        val body = Buf()
        body.add(HEADER.encodeToByteArray())
        body.add(byteArrayOf(1))

        fun put(t: Int, v: ByteArray) {
            body.add(byteArrayOf(t.toByte()))
            body.add(u32(v.size))
            body.add(v)
        }
        // Section 1: keys.  Rows are a fixed 80 bytes: public, private, issued, expires.
        run {
            val live = c.ring.keys.values.filter { it.expires + 86400L >= now }
            val v = ByteArray(live.size * 80)
            var o = 0
            for (k in live) {
                k.public.toByteArray().copyInto(v, o); k.private.toByteArray().copyInto(v, o + 32)
                encodeLong(k.issued).copyInto(v, o + 64)
                encodeLong(k.expires).copyInto(v, o + 72)
                o += 80
            }
            put(1, v)
        }
        // Section 2: messages, six fields per row; separators in the text become spaces.
        run {
            val rows = c.items.mapIndexed { idx, it ->
                listOf(
                    it.conversation, it.from, if (it.fromMe) "1" else "0", it.ledger.toString(),
                    c.itemFiles[idx] ?: "",
                    it.text.replace(US, ' ').replace(RS, ' '),
                ).joinToString(US.toString())
            }
            put(2, rows.joinToString(RS.toString()).encodeToByteArray())
        }
        // Section 3: files, one entry per file.
        for ((name, v) in c.files) {
            val nb = name.encodeToByteArray()
            val kb = v.first.encodeToByteArray()
            put(3, u16(nb.size) + nb + u16(kb.size) + kb + v.second)
        }
        // Section 4: the groups JSON, absent when there are none.
        c.groups?.let { put(4, it.encodeToByteArray()) }

        val plain = body.bytes().copyOf()
        val nonce = SecureRandom.bytes(NONCE)
        val ciphertext = Crypto.aeadEncrypt(deriveKey(identitySeed), nonce, plain.toUByteArray(), associatedData(address))
        plain.fill(0)
        return MAGIC + nonce.toByteArray() + ciphertext.toByteArray()
    }

    /** Open a bundle against the wallet that is offering it.
     *
     * <p>A blob that is not a bundle, or that does not open for this wallet, throws
     * [KeyTransfer.WrongWallet]. */
    fun import(
        bytes: ByteArray,
        identitySeed: UByteArray,
        address: String,
        now: Long,
    ): Contents {
        // Room for the nonce and a 16-byte tag.
        if (!looksLike(bytes) || bytes.size < MAGIC.size + NONCE + 16) throw KeyTransfer.WrongWallet()
        val nonce = bytes.copyOfRange(MAGIC.size, MAGIC.size + NONCE).toUByteArray()
        val plain = try {
            val key = deriveKey(identitySeed)
            val ciphertext = bytes.copyOfRange(MAGIC.size + NONCE, bytes.size).toUByteArray()
            Crypto.aeadDecrypt(key, nonce, ciphertext, associatedData(address))
        } catch (e: Exception) {
            throw KeyTransfer.WrongWallet()
        }.toByteArray()

        if (plain.size < 5 || plain.copyOfRange(0, 4).decodeToString() != HEADER ||
            plain[4] != 1.toByte()) throw KeyTransfer.WrongWallet()

        val ring = PreKeys.Ring()
        var items: List<HistoryTransfer.Item> = emptyList()
        val itemFiles = LinkedHashMap<Int, String>()
        val files = LinkedHashMap<String, Pair<String, ByteArray>>()
        var groups: String? = null

        var i = 5
        while (i < plain.size) {
            val t = plain[i].toInt()
            val n = readU32(plain, i + 1)
            val v = plain.copyOfRange(i + 5, i + 5 + n)
            i += 5 + n
            when (t) {
                1 -> {
                    var j = 0
                    while (j + 80 <= v.size) {
                        val k = PreKeys.PreKey(
                            v.copyOfRange(j, j + 32).toUByteArray(),
                            v.copyOfRange(j + 32, j + 64).toUByteArray(),
                            decodeLong(v, j + 64),
                            decodeLong(v, j + 72),
                        )
                        j += 80
                        if (k.expires + 86400L >= now) ring.keys[Groups.hexOf(k.id)] = k
                    }
                }
                2 -> {
                    items = v.decodeToString().split(RS).filter { it.isNotEmpty() }
                        .mapIndexedNotNull { idx, l ->
                            val p = l.split(US, limit = 6)
                            if (p.size != 6) null else {
                                if (p[4].isNotEmpty()) itemFiles[idx] = p[4]
                                HistoryTransfer.Item(p[0], p[1], p[2] == "1", p[3].toLongOrNull() ?: 0L, p[5])
                            }
                        }
                }
                3 -> {
                    // Two length-prefixed strings (name, kind), then the file bytes.
                    val nameLen = readU16(v, 0)
                    val nameEnd = nameLen + 2
                    val name = v.copyOfRange(2, nameEnd).decodeToString()
                    val kindStart = nameLen + 4
                    val kindEnd = readU16(v, nameEnd) + kindStart
                    val kind = v.copyOfRange(kindStart, kindEnd).decodeToString()
                    files[name] = Pair(kind, v.copyOfRange(kindEnd, v.size))
                }
                4 -> groups = v.decodeToString()
            }
        }
        return Contents(ring, items, files, itemFiles, groups)
    }

    /** Whether [bytes] start with the bundle magic and carry something after it. */
    fun looksLike(bytes: ByteArray): Boolean =
        bytes.size > MAGIC.size && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    /** The AEAD key, derived from the seed with HKDF. */
    private fun deriveKey(seed: UByteArray): UByteArray =
        Crypto.hkdf(seed, "xts/bundle/v1".encodeToByteArray(), length = 32)

    /** Binds the ciphertext to the wallet it is meant for. */
    private fun associatedData(address: String): UByteArray = "xts-bundle|$address".encodeToByteArray().toUByteArray()

    /** A growable byte buffer. */
    class Buf {
        private var data = ByteArray(64 * 1024)
        private var length = 0
        fun add(v: ByteArray) {
            if (length + v.size > data.size) data = data.copyOf(maxOf(data.size * 2, length + v.size))
            v.copyInto(data, length); length += v.size
        }
        fun bytes(): ByteArray = data.copyOf(length)
    }

    /** Big-endian eight bytes. */
    private fun encodeLong(l: Long): ByteArray {
        val b = ByteArray(8)
        for (i in 0 until 8) b[i] = ((l ushr (56 - i * 8)) and 0xffL).toInt().toByte()
        return b
    }

    private fun decodeLong(b: ByteArray, o: Int): Long {
        var l = 0L
        (0 until 8).forEach { l = (l shl 8) or (b[it + o].toLong() and 0xffL) }
        return l
    }

    private fun u16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun readU16(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)

    private fun u32(v: Int): ByteArray = byteArrayOf(
        (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte(),
    )
    private fun readU32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xff) shl 24) or ((b[o + 1].toInt() and 0xff) shl 16) or
            ((b[o + 2].toInt() and 0xff) shl 8) or (b[o + 3].toInt() and 0xff)

}
