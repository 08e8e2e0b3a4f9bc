package alneza

/**
 * What a message costs to send, and what the sender pays.
 */
object Fees {

    /** The baseline: a minimum-length message costs this. */
    const val MIN_DROPS = 500

    /** Added for every chunk beyond the baseline. */
    const val PER_EXTRA_CHUNK_DROPS = 2_333

    /** Fewest chunks any message can need. */
    const val MIN_CHUNKS = 2

    /**
     * Relative weights for how many chunks a decoy carries: the first entry is for [MIN_CHUNKS]
     * chunks, each next entry for one more.
     */
    val CHUNK_WEIGHTS: DoubleArray = doubleArrayOf(0.72, 0.11, 0.06, 0.04, 0.03, 0.02, 0.02)

    /**
     * The chunk count for a decoy, drawn from [CHUNK_WEIGHTS].
     */
    fun decoyChunkCount(random: Random = SecureRandom): Int {
        val r = random.nextDouble()
        val total = CHUNK_WEIGHTS.sum()
        val target = total * r
        var acc = 0.0
        var i = 0
        while (i < CHUNK_WEIGHTS.size) {
            acc += CHUNK_WEIGHTS[i]
            // The draw lands on a cumulative weight, so the result runs from 2 to 8 chunks.
            if (target <= acc) return MIN_CHUNKS + i
            i++
        }
        // This is reached only if rounding leaves target above the final sum. It returns 8, the
        // last bucket.
        return CHUNK_WEIGHTS.size + 1
    }

    fun priceDrops(chunks: Int): Int {
        require(chunks >= MIN_CHUNKS) { "a message is at least $MIN_CHUNKS chunks" }
        // 2 chunks cost 500. 4 chunks cost 500 + 2 × 2,333 = 5,166.
        return MIN_DROPS + PER_EXTRA_CHUNK_DROPS * (chunks - MIN_CHUNKS)
    }

    /** Smallest amount any payment carries. */
    const val MIN_PER_PAYMENT_DROPS = 1

    /**
     * Split `total` across `payments` randomly, keeping the sum exact. Each share is at least
     * [MIN_PER_PAYMENT_DROPS].
     */
    fun split(total: Int, payments: Int, random: Random = SecureRandom): IntArray {
        require(payments >= 1) { "need at least one payment" }
        require(total >= payments * MIN_PER_PAYMENT_DROPS) {
            "total too small to give every payment a share"
        }
        // Each gets the floor, then the rest is spread by random weight.
        val rest = total - payments * MIN_PER_PAYMENT_DROPS
        // The +0.05 keeps every weight positive, so wsum is never zero.
        val weights = DoubleArray(payments) { random.nextDouble() + 0.05 }
        val wsum = weights.sum()
        val shares = IntArray(payments) { i ->
            MIN_PER_PAYMENT_DROPS + (rest * weights[i] / wsum).toInt()
        }
        // Rounding leaves the total short; give the remainder to one, keeping the sum exact.
        val i = random.nextInt(payments)
        // Truncation only rounds down, so the difference is never negative and lands on one random
        // share.
        shares[i] += total - shares.sum()
        return shares
    }

    /** What a send costs, and how the real payments should divide it. */
    fun quote(chunks: Int, paymentsInTx: Int = chunks, random: Random = SecureRandom): Pair<Int, IntArray> {
        val total = priceDrops(chunks)
        // The shares always sum to this total.
        return total to split(priceDrops(chunks), paymentsInTx, random)
    }
}
