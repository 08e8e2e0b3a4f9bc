package xts.tx

/**
 * What is known about the account a payment goes to.
 */
sealed class Destination {
    /** The account exists, with the flags that matter for a payment. */
    data class Exists(
        val requiresTag: Boolean,
        val refusesXrp: Boolean,
        val depositAuth: Boolean,
    ) : Destination()

    /** The account does not exist; [reserveDrops] has to be reached. */
    data class NotActivated(val reserveDrops: Long) : Destination()
}
