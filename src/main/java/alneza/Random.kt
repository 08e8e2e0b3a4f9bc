package alneza

/**
 * Randomness source for alneza; SecureRandom is the implementation shown here.
 */
interface Random {
    fun bytes(count: Int): UByteArray

    /**
     * In SecureRandom this is in [0, 1) with 53 random bits.
     */
    fun nextDouble(): Double

    /** Uniform in `[0, bound)`. */
    fun nextInt(bound: Int): Int
}
