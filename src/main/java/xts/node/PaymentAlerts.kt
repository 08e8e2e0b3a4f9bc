package xts.node

/**
 * Picks which history entries deserve a payment alert:
 *
 *  - only successful funds arriving *at me*, not my own transactions;
 *  - only a positive amount, and for XRP at least [MIN_XRP].
 */
object PaymentAlerts {

    /** The smallest XRP amount that raises an alert. */
    const val MIN_XRP = 0.01

    /** A fired alert: who sent what, and the ledger that settled it. */
    data class Alert(val hash: String, val ledger: Long, val amount: Amount, val from: String)

    /**
     * The rule: an incoming, counterparty-carrying success strictly newer than
     * [sinceLedger] whose value clears the floor, sorted by ledger.
     */
    fun select(entries: List<Entry>, sinceLedger: Long): List<Alert> = entries
        .mapNotNull { e ->
            val amt = e.amount
            // A ledger equal to sinceLedger is excluded, so passing the last alerted ledger never
            // alerts it twice.
            if (amt == null || e.counterparty == null || e.ledger <= sinceLedger
                || !e.success || e.incoming != true || e.mine
            ) return@mapNotNull null
            // Commas are stripped first: "1,250.5" parses as 1250.5. An unparsable value yields no
            // alert.
            val v = amt.value.replace(",", "").toDoubleOrNull() ?: return@mapNotNull null
            // Example: 0.005 XRP is dropped, while 0.005 of an issued currency still alerts.
            if (v <= 0.0 || (amt.isXrp && v < MIN_XRP)) return@mapNotNull null   // dust filter, for XRP
            Alert(e.hash, e.ledger, amt, e.counterparty)
        }
        .sortedBy { it.ledger }
}
