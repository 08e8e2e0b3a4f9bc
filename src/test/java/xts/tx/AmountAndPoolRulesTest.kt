/*
 * Tests TxCodec's encoding of token amounts at the edges of their range, and the withdrawal maths
 * of a Pool.
 */
package xts.tx

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import xts.node.PoolAsset

class AmountAndPoolRulesTest {
    @Test
    fun tokenAmountsOfSeventeenDigitsOrAnExponentPastEightyEncodeAndTooSmallOnesAreRefused() {
        // A 17-digit value must encode the same as its 16-digit mantissa with exponent 1.
        assertEquals(TxCodec.iouBits("1000000000000000e1"), TxCodec.iouBits("10000000000000000"))
        // 1e81 must be normalised to mantissa 10^15 with exponent 66.
        assertEquals(TxCodec.iouBits("1000000000000000e66"), TxCodec.iouBits("1e81"))
        // A value this small throws EncodeError instead of encoding.
        assertThrows(TxCodec.EncodeError::class.java) { TxCodec.iouBits("1e-100") }
    }

    @Test
    fun theLpToBurnForASingleAssetWithdrawIsTheInverseOfItsAmountUnderAFee() {
        val xrp = PoolAsset("XRP", null)
        val pool = Pool("rPool", xrp, PoolAsset("USD", "rIssuer"), BigDecimal(1000), BigDecimal(500), "03", BigDecimal(700), 1.0)
        val amount = pool.singleWithdrawAmount(xrp, BigDecimal(70))
        // Turning 70 into an amount and then back into LP must give 70 again, within 1e-6.
        assertEquals(70.0, pool.singleWithdrawLp(xrp, amount).toDouble(), 1e-6)
    }
}
