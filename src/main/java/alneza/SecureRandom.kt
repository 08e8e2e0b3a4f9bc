package alneza

import com.ionspin.kotlin.crypto.util.LibsodiumRandom

/** Random backed by libsodium's CSPRNG. */
object SecureRandom : Random {

    override fun bytes(count: Int): UByteArray {
        return LibsodiumRandom.buf(count)
    }

    override fun nextDouble(): Double {
        // Eight bytes give 64 bits, of which only the top 53 are kept below.
        val buf = bytes(8)
        var bits = 0L
        var i = 0
        for (b in buf) {
            // Bytes are packed little-endian; UByte.toLong() does not sign-extend, so byte 0xFF adds
            // 255 in its slot, not all ones.
            bits = bits or (b.toLong() shl (i * 8))
            i++
        }
        // Top 53 random bits scaled into [0, 1)
        return (bits ushr 11) / (1L shl 53).toDouble()
    }

    override fun nextInt(bound: Int): Int {
        return LibsodiumRandom.uniform(bound.toUInt()).toInt()
    }
}
