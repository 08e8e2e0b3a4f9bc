/*
 * Models a submitted transaction's result as final, rejected, expired or unknown.
 */
package xts.tx

/** Result of a submitted transaction. */
sealed class Outcome {
    data class Final(val code: String, val ledger: Long): Outcome() {
        /**
         * Only the exact code "tesSUCCESS" counts as success.
         */
        val success: Boolean get() = code == "tesSUCCESS"
    }
    data class Rejected(val code: String, val message: String): Outcome()
    data object Expired: Outcome()
    data object Unknown: Outcome()
}
