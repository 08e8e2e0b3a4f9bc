/*
 * Computes HMAC-SHA512 from 128-byte inner and outer pads, which are derived from the key once and
 * reused. PBKDF2 reuses one set of pads for every iteration and XOR-folds each chained MAC into
 * the output. Only block index 1 is computed, so output is capped at 64 bytes.
 */
package xts.keys

import com.ionspin.kotlin.crypto.hash.Hash

/** HMAC-SHA512 and single-block PBKDF2-SHA512. */
object Mac {
    private const val BLOCK = 128 // SHA-512 block size

    fun hmacSha512(key: UByteArray, message: UByteArray): UByteArray = mac(pads(key), message)

    fun pbkdf2Sha512(password: UByteArray, salt: UByteArray, iterations: Int, length: Int = 64): UByteArray {
        require(length in 1..64) { "only one PBKDF2 block is supported" }
        require(iterations >= 1)
        val pads = pads(password)
        val u0 = mac(pads, salt + ubyteArrayOf(0u, 0u, 0u, 1u)) // block 1, big-endian
        val t = u0.copyOf()
        var u = u0
        // With one iteration the loop runs zero times, so the result is u0 alone.
        repeat(iterations - 1) {
            u = mac(pads, u)
            for (i in t.indices) t[i] = t[i] xor u[i]
        }
        return t.copyOfRange(0, length)
    }

    private fun pads(key: UByteArray): Pads {
        val hashed = if (key.size > BLOCK) Hash.sha512(key) else key
        // A key of 128 bytes or fewer is zero-padded to 128; a longer one is first hashed to 64
        // bytes.
        val k = hashed + UByteArray(BLOCK - hashed.size)
        return Pads(
            inner = UByteArray(BLOCK) { k[it] xor 0x36u },
            outer = UByteArray(BLOCK) { k[it] xor 0x5cu },
        )
    }

    private fun mac(pads: Pads, message: UByteArray): UByteArray =
        Hash.sha512(pads.outer + Hash.sha512(pads.inner + message))

    class Pads(val inner: UByteArray, val outer: UByteArray)
}
