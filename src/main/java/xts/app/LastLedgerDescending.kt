package xts.app

import wallet.app.*

// Highest ledger first; threads whose last message has no ledger yet come first,
// threads with no message at all come last.
class LastLedgerDescending(private val last: Map<String, Messaging.Line>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // A ledger of 0 or less becomes Long.MAX_VALUE so it sorts first, and no line becomes 0.
        val la = last[a]?.let { if (it.ledger <= 0) Long.MAX_VALUE else it.ledger } ?: 0L
        val lb = last[b]?.let { if (it.ledger <= 0) Long.MAX_VALUE else it.ledger } ?: 0L
        // Swapped operands give descending order, e.g. 120 before 95.
        return lb.compareTo(la)
    }
}
