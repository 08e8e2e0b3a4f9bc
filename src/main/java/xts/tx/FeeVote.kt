package xts.tx

/** One AMM fee vote: the voter, its trading fee and its vote weight, both in percent. */
data class FeeVote(val account: String, val feePct: Double, val weightPct: Double)
