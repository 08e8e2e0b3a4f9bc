/*
 * Describes one asset the picker can show, with its balance and whether it is held.
 */
package wallet.app

import java.math.BigDecimal

/** One row of the asset picker. */
internal data class SwapAsset(
    val code: String,
    val issuer: String?,
    val name: String,
    val balance: BigDecimal,
    val held: Boolean = true,
) {
    /**
     * Null and empty issuers count as equal.
     */
    fun same(otherCode: String?, otherIssuer: String?) =
        code == otherCode && (issuer ?: "") == (otherIssuer ?: "")
}
