package xts.keys

/**
 * Secret Numbers: eight rows of five digits and a check digit, each row
 * carrying two bytes of a 16-byte entropy.
 */
object SecretNumbers {
    /** The number of rows. */
    const val ROWS = 8

    /** The check digit of a row: (2·row + 1) · digits mod 9. */
    fun checkDigit(position: Int, digits: Int): Int = (2 * position + 1) * digits % 9

    /** Why a row is invalid. */
    enum class RowProblem { WRONG_LENGTH, NOT_DIGITS, OUT_OF_RANGE, CHECK_DIGIT }

    /** The row's first problem, or null when the row is valid. */
    fun checkRow(row: Int, text: String): RowProblem? {
        if (text.length != 6) return RowProblem.WRONG_LENGTH
        // Only the characters 0-9 pass, so a sign or space never reaches toInt.
        if (!text.all { it in '0'..'9' }) return RowProblem.NOT_DIGITS
        val digits = text.substring(0, 5).toInt()
        // Five digits can reach 99999, but a row carries only two bytes, so anything above 65535
        // is rejected.
        if (digits > 0xFFFF) return RowProblem.OUT_OF_RANGE
        // Rows are numbered from 0. For example, row 0 with digits 12345 gives 1·12345 mod 9 = 6,
        // so the row is "123456".
        if (checkDigit(row, digits) != text[5] - '0') return RowProblem.CHECK_DIGIT
        return null
    }

    /** Parses the eight rows out of free text (every non-digit is ignored). */
    fun parse(text: String): List<String> {
        val digits = text.filter { it in '0'..'9' }
        require(digits.length == 48) { "Secret Numbers are 48 digits" }
        // Each row is six consecutive digits: five data digits and one check digit.
        return (0 until ROWS).map { digits.substring(it * 6, it * 6 + 6) }
    }

    /** The seed: two big-endian bytes per row. Throws [InvalidRow] on the first broken row. */
    fun toEntropy(rows: List<String>): UByteArray {
        require(rows.size == ROWS) { "Secret Numbers have $ROWS rows" }
        return UByteArray(16).also { out ->
            rows.forEachIndexed { row, block ->
                val problem = checkRow(row, block)
                if (problem != null) throw InvalidRow(row, problem)
                val digits = block.substring(0, 5).toInt()
                // Stored big-endian, so digits 4660 (0x1234) give bytes 0x12 then 0x34.
                out[2 * row] = (digits shr 8).toUByte()
                out[2 * row + 1] = (digits and 0xFF).toUByte()
            }
        }
    }

    /** The eight checked rows for 16 bytes of entropy. */
    fun fromEntropy(entropy: UByteArray): List<String> {
        require(entropy.size == 16) { "Secret Numbers carry 16 bytes of entropy" }
        return (0 until ROWS).map { row ->
            val digits = ((entropy[2 * row].toInt() and 0xFF) shl 8) or (entropy[2 * row + 1].toInt() and 0xFF)
            // Zero-padded to five digits, so 255 gives "00255" followed by its check digit.
            digits.toString().padStart(5, '0') + checkDigit(row, digits)
        }
    }

    /** The secp256k1 family-seed key pair for the rows. */
    fun keyPair(rows: List<String>): KeyPair = FamilySeed.secp256k1(toEntropy(rows))

    /**
     * Rows are reported by letter, so row 0 appears as A.
     */
    class InvalidRow(val row: Int, val problem: RowProblem) :
        IllegalArgumentException("row ${('A' + row)}: $problem")
}
