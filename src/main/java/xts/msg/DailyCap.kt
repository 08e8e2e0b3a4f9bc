package xts.msg

/**
 * The auto-cosign daily spend cap — a pure accumulator with the day passed in, so the accounting
 * can be tested against a synthetic clock.
 *
 * Spend accrues per day: crossing a day boundary [resets][record] it, so spend is bounded by
 * [capDrops] per day going forward, not as a lifetime budget.
 *
 * @param capDrops the per-day ceiling.
 * @param day the day the current [spentDrops] is accruing for.
 */
data class DailyCap(val capDrops: Long = 500_000L, val day: Long = 0L, val spentDrops: Long = 0L) {

    /** Drops accrued on [onDay] — 0 once that day is not the accrual [day]. */
    fun spentOn(onDay: Long): Long = if (onDay == day) spentDrops else 0L

    /** Whether spending [amountDrops] on [onDay] stays within [capDrops]. */
    fun fits(amountDrops: Long, onDay: Long): Boolean = spentOn(onDay) + amountDrops <= capDrops

    /** The cap after posting [amountDrops] on [onDay], resetting the day if it changed. */
    fun record(amountDrops: Long, onDay: Long): DailyCap =
        copy(day = onDay, spentDrops = spentOn(onDay) + amountDrops)
}
