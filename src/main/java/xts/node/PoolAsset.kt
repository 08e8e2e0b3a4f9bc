package xts.node

/** One side of a pool: a currency code and its issuer, or XRP when there is no issuer. */
data class PoolAsset(val code: String, val issuer: String?) {
    /**
     * A null issuer always names the side XRP, whatever the code holds.
     */
    val name get() = issuer?.let { Accounts.currencyName(code, it) } ?: "XRP"
}
