package xts.node

/**
 * An account's funding state: activated with a balance, or not activated
 * yet, in which case only the reserve is known.
 */
sealed class AccountState {
    /** Activated account; amounts in drops. */
    data class Active(
        val balanceDrops: Long,
        val ownerCount: Int,
        val reserve: Reserve,
        val tokens: List<Token>,
    ) : AccountState() {
        val reservedDrops: Long get() = reserve.forObjects(ownerCount)
        /**
         * Clamped at zero, so a balance below the reserve shows nothing spendable rather than a
         * negative amount.
         */
        val availableDrops: Long get() = (balanceDrops - reservedDrops).coerceAtLeast(0L)
    }

    /** Account not activated yet; the reserve is what we have. */
    data class NotActivated(val reserve: Reserve) : AccountState()
}
