package xts.tx

import xts.node.PoolAsset
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * AMM pool: reserves of both assets, LP token code and supply, and the trading fee in percent.
 */
data class Pool(
    val account: String,
    val a: PoolAsset,
    val b: PoolAsset,
    val reserveA: BigDecimal,
    val reserveB: BigDecimal,
    val lpCode: String,
    val lpSupply: BigDecimal,
    val feePct: Double,
    /** Fee votes on the pool. */
    val votes: List<FeeVote> = emptyList(),
) {
    /**
     * feePct is a percent, so 0.5 gives 0.005.
     */
    private val fee: Double get() = feePct / 100.0

    /**
     * NaN and non-positive results become zero; toString keeps the short decimal form of the
     * double.
     */
    private fun big(d: Double): BigDecimal =
        if (d.isNaN() || d <= 0) BigDecimal.ZERO else BigDecimal(d.toString())

    /** Proportional LP for a deposit of [amountA] of asset a (rounded down). */
    fun lpFor(amountA: BigDecimal): BigDecimal =
        amountA.multiply(lpSupply).divide(reserveA, MathContext(20, RoundingMode.DOWN))

    /** Proportional amount of asset a matching a deposit of [amountB] of asset b. */
    fun matchA(amountB: BigDecimal): BigDecimal =
        amountB.multiply(reserveA).divide(reserveB, MathContext(20, RoundingMode.HALF_UP))

    /** Proportional amount of asset b matching a deposit of [amountA] of asset a. */
    fun matchB(amountA: BigDecimal): BigDecimal =
        amountA.multiply(reserveB).divide(reserveA, MathContext(20, RoundingMode.HALF_UP))

    /** Reserve of [x]: reserveA if it is asset a, otherwise reserveB. */
    fun reserveOf(x: PoolAsset): BigDecimal = if (x == a) reserveA else reserveB

    /** Proportional redeem: the amounts of a and b behind [lp] out of supply. */
    fun share(lp: BigDecimal): Pair<BigDecimal, BigDecimal> {
        // Rounded down so the redeemed amounts never exceed the exact share; zero lpSupply throws
        // ArithmeticException.
        val r = lp.divide(lpSupply, MathContext(20, RoundingMode.DOWN))
        return reserveA.multiply(r) to reserveB.multiply(r)
    }

    /** Single-asset deposit: LP credited for depositing [amount] of [x] only. */
    fun singleDepositLp(x: PoolAsset, amount: BigDecimal): BigDecimal {
        // With zero fee this is (sqrt(1 + ratio) - 1) of supply: ratio 0.21 gives 0.1 × lpSupply.
        val denom = 1.0 - fee
        val r = (1.0 - fee / 2) / denom
        val ratio = amount.toDouble() / reserveOf(x).toDouble()
        return big((sqrt(ratio / denom + r * r) - r) * lpSupply.toDouble())
    }

    /** Single-asset withdraw: the amount of [x] received for burning [lp] of LP. */
    fun singleWithdrawAmount(x: PoolAsset, lp: BigDecimal): BigDecimal {
        // With zero fee this is (2s - s²) of the reserve: s 0.1 gives 0.19 × reserve.
        val share = lp.toDouble() / lpSupply.toDouble()
        val amount = (share * share - (2.0 - fee) * share) * reserveOf(x).toDouble() /
            (share * fee - 1.0)
        return big(amount)
    }

    /**
     * Single-asset withdraw inverse: the LP to burn to receive [amount] of [x]. Asking for the
     * whole reserve or more returns the whole LP supply.
     */
    fun singleWithdrawLp(x: PoolAsset, amount: BigDecimal): BigDecimal {
        val ratio = amount.toDouble() / reserveOf(x).toDouble()
        if (ratio >= 1.0) return lpSupply
        // Root of the withdraw quadratic, scaled by the LP supply.
        val p = fee - fee * ratio - 2.0
        // Inverse of singleWithdrawAmount: with zero fee, ratio 0.19 gives p -2, root 1.8, so 0.1
        // × lpSupply.
        return big(abs((sqrt(p * p - 4 * ratio) + p) / 2.0) * lpSupply.toDouble())
    }
}
