/*
 * Turns message items into encrypted text codes, one per page, and turns any single code back into
 * a page of items. Export sorts the items newest-first and writes each as one line of fields. It
 * packs the lines into pages, puts a small header on each page and seals it under a key derived
 * from the identity seed, with the address as associated data. Import reverses this for one code
 * and reports any decoding or decryption failure as KeyTransfer.WrongWallet.
 */
package xts.msg

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import alneza.Crypto
import alneza.SecureRandom
import xts.i18n.Words

/**
 * Copies message history from one device to another. Each page is sealed with a key derived from the
 * identity seed and bound to the wallet address.
 */
object HistoryTransfer {
  const val PREFIX = "xtshist1:"

  /**
   * Nonce length in bytes; import uses the same count to split the nonce from the ciphertext.
   */
  private const val NONCE = 24

  /** Field (US) and row (RS) separators of a page body. */
  private const val US = '\u001F'
  private const val RS = '\u001E'

  @OptIn(ExperimentalEncodingApi::class)
  private val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

  data class Item(
    val conversation: String,
    val from: String,
    val fromMe: Boolean,
    val ledger: Long,
    val text: String,
  )

  /** One decrypted page of history. */
  class Page(val index: Int, val total: Int, val items: List<Item>)

  private fun deriveKey(identitySeed: UByteArray): UByteArray =
    Crypto.hkdf(identitySeed, "xts/history-transfer/v1".encodeToByteArray(), length = 32)

  private fun associatedData(address: String): UByteArray =
    ("xts-history|$address").encodeToByteArray().toUByteArray()

  @OptIn(ExperimentalEncodingApi::class)
  private fun encodeBase64(data: UByteArray): String =
    base64.encode(data.toByteArray()).trimEnd('=')

  @OptIn(ExperimentalEncodingApi::class)
  private fun decodeBase64(s: String): UByteArray = base64.decode(s).toUByteArray()

  /**
   * Trims surrounding whitespace before checking, whereas import tests the prefix on the untrimmed
   * code.
   */
  fun looksLike(text: String): Boolean = text.trim().startsWith(PREFIX)

  /**
   * Newest-first, greedily packed under [pageBytes]. Each page carries its own header and nonce, so it
   * can be decrypted on its own.
   */
  fun export(
    identitySeed: UByteArray,
    address: String,
    items: List<Item>,
    pageBytes: Int = 280,
  ): List<String> {
    // The sort is stable, so items with equal ledger values keep their input order.
    val sorted = items.sortedByDescending { it.ledger }
    val lines =
      sorted.map { item ->
        val conversation = item.conversation
        val from = item.from
        val text =
          item.text.replace(US, ' ').replace(RS, ' ').let { if (it.length > 300) it.take(300) + "…" else it }
        listOf(conversation, from, if (item.fromMe) "1" else "0", item.ledger.toString(), text)
          .joinToString(US.toString())
      }

    val chunks = mutableListOf<MutableList<String>>()
    for (line in lines) {
      val last = chunks.lastOrNull()
      if (last != null) {
        // Counts each existing row plus one byte for its RS separator. For example, with rows of
        // 100 and 150 bytes the size is 252, so with the default limit of 280 a 30-byte line
        // starts a new page. A line longer than pageBytes still gets a page of its own.
        val size = last.sumOf { it.encodeToByteArray().size + 1 }
        if (size + line.encodeToByteArray().size <= pageBytes) {
          last.add(line)
          continue
        }
      }
      chunks.add(mutableListOf(line))
    }
    val key = deriveKey(identitySeed)
    return chunks.mapIndexed { idx, rows ->
      val page = idx + 1
      // Pages are numbered from 1, and the index and total are written big-endian.
      val total = chunks.size
      // Header is [index:u16][total:u16], then the RS-joined rows.
      val header =
        ubyteArrayOf(
          (page shr 8).toUByte(),
          page.toUByte(),
          (total shr 8).toUByte(),
          total.toUByte(),
        )
      val plain = header + rows.joinToString(RS.toString()).encodeToByteArray().toUByteArray()
      // Each page gets a fresh random nonce, which is stored in front of its ciphertext.
      val nonce = SecureRandom.bytes(NONCE)
      PREFIX + encodeBase64(nonce + Crypto.aeadEncrypt(key, nonce, plain, associatedData(address)))
    }
  }

  fun import(code: String, identitySeed: UByteArray, address: String): Page {
    if (!code.startsWith(PREFIX)) {
      throw IllegalArgumentException(Words.t("historytrans_not_a_message_history_code", "not a message history code"))
    }
    val decoded =
      try {
        decodeBase64(code.removePrefix(PREFIX).trim())
      } catch (_: Exception) {
        // Same words as a malformed pre-key code: either way it's not a usable unlock.
        throw KeyTransfer.WrongWallet()
      }
    // Rejects codes too short to hold the nonce plus 20 more bytes.
    if (decoded.size < NONCE + 16 + 4) throw KeyTransfer.WrongWallet()
    val plain =
      try {
        Crypto.aeadDecrypt(
          deriveKey(identitySeed),
          decoded.copyOfRange(0, NONCE),
          decoded.copyOfRange(NONCE, decoded.size),
          associatedData(address),
        )
      } catch (_: Exception) {
        throw KeyTransfer.WrongWallet()
      }

    // Reads the big-endian page index, masking each byte to the range 0 to 255.
    val index = (plain[0].toInt() and 0xFF).shl(8).or(plain[1].toInt() and 0xFF)
    val total = (plain[2].toInt() and 0xFF).shl(8).or(plain[3].toInt() and 0xFF)
    val rows = plain.copyOfRange(4, plain.size).toByteArray().decodeToString().split(RS)
    val items =
      rows.mapNotNull { row ->
        val f = row.split(US, limit = 5)
        if (f.size != 5) null
        else Item(f[0], f[1], f[2] == "1", f[3].toLongOrNull() ?: 0, f[4])
      }
    return Page(index, total, items)
  }
}
