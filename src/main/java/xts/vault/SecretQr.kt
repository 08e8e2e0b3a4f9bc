package xts.vault

import xts.i18n.Words
import xts.keys.Bip39
import xts.keys.SecretNumbers

/**
 * Pulls a wallet backup out of a scanned QR code and turns it into a [WalletSecret].
 *
 * The text is tried in this order:
 *  - XTS Secret Numbers: exactly 48 digits, with only whitespace and "-,.;:" between them.
 *  - A BIP39 phrase: at least 12 words made only of letters and whitespace. Only 12 or
 *    24 words are taken.
 *  - A bare hex private key, which is refused with an explanation.
 *  - A family seed (starting with s) anywhere in the text.
 */
object SecretQr {

    sealed class Result {
        class Found(val secret: WalletSecret) : Result() {
            // Names only the kind, so the secret itself never ends up in a log.
            override fun toString(): String = "Found(${secret.kind})"
        }

        class Refused(val why: String) : Result()
    }

    fun parse(text: String): Result {
        val raw = text.trim()
        if (raw.isEmpty()) return Result.Refused(Words.t("secretqr_the_qr_code_is_empty", "The QR code is empty."))

        // XTS Secret Numbers: digits and separators only, 48 digits in all.
        if (raw.all { it.isDigit() || it.isWhitespace() || it in "-,.;:" } && raw.count { it.isDigit() } == 48) {
            return try {
                Result.Found(WalletSecret.fromRows(SecretNumbers.parse(raw)))
            } catch (e: SecretNumbers.InvalidRow) {
                Result.Refused(Words.t("secretqr_row_x_in_the_qr_code", "Row %1\$s in the QR code is not valid Secret Numbers.", ('A' + e.row)))
            }
        }

        val words = Bip39.words(raw)
        if (words.size >= 12 && raw.all { it.isLetter() || it.isWhitespace() }) {
            return if (words.size == 12 || words.size == 24) {
                try { Result.Found(WalletSecret.fromWords(words)) }
                catch (e: Bip39.InvalidPhrase) {
                    Result.Refused(if (e.reason == Bip39.Reason.UNKNOWN_WORD)
                        Words.t("secretqr_word_x_is_not_a_recovery", "Word %1\$s is not a recovery word.", (e.wordIndex!! + 1))
                    else Words.t("secretqr_these_words_don_t_form_a", "These words don't form a valid backup."))
                }
            } else {
                Result.Refused(Words.t("secretqr_xts_takes_12_or_24_words", "XTS takes 12 or 24 words; this has %1\$s.", words.size))
            }
        }

        if (HEX64.matches(raw)) {
            return Result.Refused(
                Words.t("secretqr_this_is_a_bare_private_key", "This is a bare private key. XTS imports Secret Numbers, 12/24 words or a family seed (starting with s).")
            )
        }

        // The first seed-shaped run that is a valid family seed wins.
        val seed = SEED.findAll(raw).firstNotNullOfOrNull {
            try { WalletSecret.fromSeed(it.value) } catch (e: Exception) { null }
        }
        if (seed != null) return Result.Found(seed)

        return Result.Refused(Words.t("secretqr_this_qr_code_doesn_t_hold", "This QR code doesn't hold a wallet backup."))
    }

    private const val ALPH = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"
    private val SEED = Regex("(?<![$ALPH])s[$ALPH]{25,35}(?![$ALPH])")
    private val HEX64 = Regex("^(00|ED)?[0-9A-Fa-f]{64}$")
}
