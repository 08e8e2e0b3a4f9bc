package alneza

import kotlin.math.max

/**
 * Spending on decoys, and whether it is safe to spend: can we afford it, and must we stop?
 */
class DecoyBudget(
    /** Ceiling per rolling day. */
    val perDayDrops: Int = 10_000,
    /** Headroom the account must keep after a spend. */
    val reserveDrops: Int = 200_000,
    var spentToday: Int = 0,
    var dayStarted: Double = 0.0,
) {
    private fun roll(now: Double) {
        // The day is the 86,400 seconds after dayStarted, not a calendar day, so now is in
        // seconds.
        if (now - dayStarted >= 86_400.0) {
            dayStarted = now
            spentToday = 0
        }
    }

    /** Whether a decoy of this cost may be spent, given the account's current balance. */
    fun canSpend(costDrops: Int, balanceDrops: Long, now: Double): Boolean {
        roll(now)
        if (spentToday + costDrops > perDayDrops) return false
        // The spend must leave at least the reserve: a balance of 210,000 allows a 10,000 spend
        // exactly.
        return balanceDrops - costDrops >= reserveDrops
    }

    fun record(costDrops: Int, now: Double) {
        roll(now)
        spentToday += costDrops
    }

    fun remainingToday(now: Double): Int {
        roll(now)
        return max(0, perDayDrops - spentToday)
    }
}
