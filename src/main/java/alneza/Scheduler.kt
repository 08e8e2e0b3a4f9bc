/*
 * Tracks deadlines for the scan, announcement and decoy tasks and lists the ones due at a given
 * time, rescheduling each from that time. Call start first, because the zero defaults make every
 * timed task due on the first check.
 */
package alneza

class Scheduler(
    var scanIntervalS: Int = 300,
    val budget: DecoyBudget = DecoyBudget(),
    var nextScan: Double = 0.0,
    var nextDecoy: Double = 0.0,
    var nextAnnounce: Double = 0.0,
    val random: Random = SecureRandom,
) {

    fun start(now: Double) {
        nextScan = now + Schedule.jitter(scanIntervalS.toDouble(), random = random)
        nextAnnounce = now + Schedule.jitter(Schedule.FIRST_ANNOUNCE_S, random = random)
        nextDecoy = now + Schedule.nextDecoyGap(budget.perDayDrops, 500, random)
        budget.dayStarted = now
    }

    fun due(now: Double, balanceDrops: Long, rotationDue: Boolean = false): List<String> {
        val out = ArrayList<String>()
        if (now >= nextScan) {
            out.add(Schedule.SCAN)
            nextScan = now + Schedule.jitter(scanIntervalS.toDouble(), random = random)
        }
        if (now >= nextAnnounce) {
            out.add(Schedule.CHECK_ANNOUNCEMENTS)
            nextAnnounce = now + Schedule.jitter(Schedule.ANNOUNCE_INTERVAL_S, random = random)
        }
        if (rotationDue) out.add(Schedule.ROTATE_PREKEY)
        // The decoy deadline advances even when the budget refuses, so a refused decoy waits a
        // full new gap instead of retrying on each call.
        if (now >= nextDecoy) {
            nextDecoy = now + Schedule.nextDecoyGap(budget.perDayDrops, 500, random)
            if (budget.canSpend(expectedDecoyCost(), balanceDrops, now)) {
                out.add(Schedule.SEND_DECOY)
            }
        }
        return out
    }

    /**
     * Draws a fresh random chunk count on each call, so the estimate varies from call to call.
     */
    fun expectedDecoyCost(): Int = Fees.priceDrops(Fees.decoyChunkCount(random))
}
