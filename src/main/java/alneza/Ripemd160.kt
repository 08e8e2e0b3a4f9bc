/*
 * Computes the RIPEMD-160 digest of a byte array in one call, with no state kept between calls.
 * hash pads the message, reads each 64-byte block as sixteen little-endian words, runs two
 * parallel lines of 80 steps over them and folds both lines into five running words, which are
 * written out as 20 bytes. The tables are indexed by step: R1 and R2 pick the message word, S1 and
 * S2 the rotation, and K1 and K2 the constant for each group of 16 steps.
 */
package alneza

/** RIPEMD-160: the 20-byte digest XRPL uses for account ids. */
object Ripemd160 {

    private val R1 = intArrayOf(
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
        3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12,
        1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2,
        4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13,
    )
    private val R2 = intArrayOf(
        5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12,
        6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
        15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13,
        8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14,
        12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11,
    )
    private val S1 = intArrayOf(
        11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8,
        7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13, 12,
        11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5,
        11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12,
        9, 15, 5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6,
    )
    private val S2 = intArrayOf(
        8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6,
        9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13, 11,
        9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5,
        15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8,
        8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11,
    )
    private val K1 = intArrayOf(0x00000000, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC.toInt(), 0xA953FD4E.toInt())
    private val K2 = intArrayOf(0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0x7A6D76E9, 0x00000000)

    /**
     * The step's group of 16 selects one of five mixing functions; the right line calls it with 79
     * - j, so it takes them in reverse order.
     */
    private fun f(j: Int, x: Int, y: Int, z: Int): Int = when (j / 16) {
        0 -> x xor y xor z
        1 -> (x and y) or (x.inv() and z)
        2 -> (x or y.inv()) xor z
        3 -> (x and z) or (y and z.inv())
        else -> x xor (y or z.inv())
    }

    fun hash(msg: UByteArray): UByteArray {
        // Padding: a 1 bit, zeros up to 56 mod 64, then the bit length, little-endian.
        val padLen = ((55 - msg.size) % 64 + 64) % 64
        // Widened to Long before multiplying so that large sizes do not overflow Int.
        val bitLen = msg.size.toLong() * 8
        val data = UByteArray(msg.size + 1 + padLen + 8)
        msg.copyInto(data)
        data[msg.size] = 0x80u
        for (i in 0 until 8) data[data.size - 8 + i] = (bitLen ushr (8 * i)).toUByte()

        var h0 = 0x67452301
        var h1 = 0xEFCDAB89.toInt()
        var h2 = 0x98BADCFE.toInt()
        var h3 = 0x10325476
        var h4 = 0xC3D2E1F0.toInt()
        val x = IntArray(16)
        for (block in 0 until data.size / 64) {
            for (i in 0 until 16) {
                val o = block * 64 + i * 4
                // The bytes are unsigned, so toInt never sign-extends into the higher bits.
                x[i] = data[o].toInt() or (data[o + 1].toInt() shl 8) or
                    (data[o + 2].toInt() shl 16) or (data[o + 3].toInt() shl 24)
            }
            var al = h0; var bl = h1; var cl = h2; var dl = h3; var el = h4
            var ar = h0; var br = h1; var cr = h2; var dr = h3; var er = h4
            for (j in 0 until 80) {
                var t = Integer.rotateLeft(al + f(j, bl, cl, dl) + x[R1[j]] + K1[j / 16], S1[j]) + el
                al = el; el = dl; dl = Integer.rotateLeft(cl, 10); cl = bl; bl = t
                t = Integer.rotateLeft(ar + f(79 - j, br, cr, dr) + x[R2[j]] + K2[j / 16], S2[j]) + er
                ar = er; er = dr; dr = Integer.rotateLeft(cr, 10); cr = br; br = t
            }
            // The old h1 is held in t, and h0 is set last because h4 still needs its old value.
            val t = h1 + cl + dr
            h1 = h2 + dl + er
            h2 = h3 + el + ar
            h3 = h4 + al + br
            h4 = h0 + bl + cr
            h0 = t
        }
        val out = UByteArray(20)
        // Each word goes out low byte first.
        for ((i, h) in intArrayOf(h0, h1, h2, h3, h4).withIndex()) {
            for (b in 0 until 4) out[i * 4 + b] = (h ushr (8 * b)).toUByte()
        }
        return out
    }
}
