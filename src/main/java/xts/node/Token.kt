/*
 * Holds a token summary; isLp is recomputed on each read from Accounts.isLpCode applied to the
 * code.
 */
package xts.node

/** A token summary. */
data class Token(
    val code: String,
    val name: String,
    val issuer: String,
    val balance: String,
    val limit: String,
    val lp: LpPair? = null,
) {
    val isLp get() = Accounts.isLpCode(code)
}
