/*
 * Carries one parsed history transaction, which PaymentAlerts.select filters into payment alerts.
 */
package xts.node

data class Entry(
    val hash: String, val ledger: Long, val unixMillis: Long?, val type: String,
    val result: String, val mine: Boolean, val headline: String,
    val amount: Amount?, val incoming: Boolean?,
    val counterparty: String?, val destinationTag: Long?, val feeDrops: Long?, val memo: String?
) {
    /**
     * Exact string match, so every other result code reads as failure.
     */
    val success get() = result == "tesSUCCESS"
}
