package xts.msg

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import alneza.Crypto
import alneza.Groups
import alneza.PreKeys
import alneza.SecureRandom
import xts.i18n.Words

/**
 * Moves pre-keys from one device to another.
 *
 * The code is sealed with a key derived from the identity seed, and the address is bound as AAD so a
 * code cut for one wallet does not import into another.
 */
object KeyTransfer {
  const val PREFIX = "xtskeys1:"

  private const val NONCE = 24

  /** 32 public | 32 private | 8 issued | 8 expires */
  private const val RECORD = 80

  fun looksLike(text: String): Boolean = text.trim().startsWith(PREFIX)

  private fun deriveKey(identitySeed: UByteArray): UByteArray =
    Crypto.hkdf(identitySeed, "xts/prekey-transfer/v1".encodeToByteArray(), length = 32)

  private fun associatedData(address: String): UByteArray =
    ("xts-prekeys|$address").encodeToByteArray().toUByteArray()

  fun export(
    identitySeed: UByteArray,
    ring: PreKeys.Ring,
    address: String,
    nowS: Long,
  ): String {
    // Live keys only, with a day of grace past expiry.
    val live =
      ring.keys.values.filter { it.expires + 86400L >= nowS }
    if (live.isEmpty()) throw IllegalArgumentException(Words.t("keytransfer_no_prekeys_to_move", "no prekeys to move"))

    val plain = UByteArray(live.size * RECORD)
    live.forEachIndexed { i, pk ->
      val o = i * RECORD
      pk.public.copyInto(plain, o)
      pk.private.copyInto(plain, o + 32)
      longToBytes(pk.issued).copyInto(plain, o + 64)
      longToBytes(pk.expires).copyInto(plain, o + 72)
    }

    val key = deriveKey(identitySeed)
    val nonce = SecureRandom.bytes(NONCE)
    val ct = Crypto.aeadEncrypt(key, nonce, plain, associatedData(address))
    plain.fill(0u)
    return PREFIX + encodeBase64(nonce + ct)
  }

  /**
   * Decrypts and returns only the keys that have not expired beyond the day of grace.
   */
  fun import(code: String, identitySeed: UByteArray, address: String, nowS: Long): PreKeys.Ring {
    val prefix = PREFIX
    if (!code.startsWith(prefix)) {
      throw IllegalArgumentException(
        Words.t("keytransfer_not_a_messaging_key_transfer_code", "not a messaging key transfer code")
      )
    }
    val decoded: UByteArray =
      try {
        decodeBase64(code.removePrefix(prefix).trim())
      } catch (_: Exception) {
        throw WrongWallet()
      }
    if (decoded.size < NONCE + 16) throw WrongWallet()

    val key = deriveKey(identitySeed)
    val nonce = decoded.copyOfRange(0, NONCE)
    val ct = decoded.copyOfRange(NONCE, decoded.size)
    // Any failure here is reported the same way: the code is not for this wallet, or it was damaged.
    val plain =
      try {
        Crypto.aeadDecrypt(key, nonce, ct, associatedData(address))
      } catch (_: Exception) {
        throw WrongWallet()
      }
    if (plain.size % RECORD != 0) throw WrongWallet()

    val ring = PreKeys.Ring()
    var i = 0
    while (i + RECORD <= plain.size) {
      val pk =
        PreKeys.PreKey(
          plain.copyOfRange(i, i + 32),
          plain.copyOfRange(i + 32, i + 64),
          bytesToLong(plain, i + 64),
          bytesToLong(plain, i + 72),
        )
      if (pk.expires + 86400L >= nowS) ring.keys[Groups.hexOf(pk.id)] = pk
      i += RECORD
    }
    plain.fill(0u)
    return ring
  }

  class WrongWallet :
    IllegalArgumentException(
      Words.t(
        "keytransfer_these_keys_belong_to_a_different",
        "these keys belong to a different wallet, or the code is damaged"
      )
    )

  @OptIn(ExperimentalEncodingApi::class)
  private val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

  @OptIn(ExperimentalEncodingApi::class)
  private fun encodeBase64(data: UByteArray): String =
    base64.encode(data.toByteArray()).trimEnd('=')

  @OptIn(ExperimentalEncodingApi::class)
  private fun decodeBase64(s: String): UByteArray = base64.decode(s).toUByteArray()

  private fun longToBytes(v: Long): UByteArray {
    val b = UByteArray(8)
    for (i in 0..7) b[i] = ((v ushr (56 - i * 8)) and 0xFF).toUByte()
    return b
  }

  private fun bytesToLong(b: UByteArray, o: Int): Long {
    var v = 0L
    for (i in 0..7) v = (v shl 8) or (b[o + i].toLong() and 0xFF)
    return v
  }
}
