package wallet.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.faucet.Faucet
import java.math.BigDecimal
import xts.node.AccountState
import xts.node.PoolAsset

/** Create pool's estimated starting price, what a swap tells of its fill, and a pool's liquidity page, through their screens. */
@RunWith(RobolectricTestRunner::class)
class SwapPoolScreensTest : OnNodeStandIn(listOf(stubs.http.pools, stubs.http.tokenServices)) {
    /**
     * Formats a string resource with arguments, for matching the labels the screens render.
     */
    private fun t(id: Int, vararg a: Any) = ctx.getString(id, *a)
    /**
     * Waits for a node that is both clickable and enabled, because a button can be on screen
     * before it can be used, and then scrolls to it and clicks.
     */
    private fun press(label: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(label) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    }
    private fun sign(label: String) {
        // The password field is awaited first, because it appears only once the review step is
        // shown.
        await(t(R.string.mainactivity_password))
        rule.onNodeWithText(t(R.string.mainactivity_password)).performTextInput(pw)
        press(label)
    }

    /** A new issuer (rippling on) of [code]; each of [holders] trusts it and gets [amount]. */
    private fun issue(code: String, amount: String, vararg holders: String): String {
        val (issuer, _) = Faucet.newWallet()
        node.fund(issuer)
        apply("""{"TransactionType":"AccountSet","Account":"$issuer","SetFlag":8}""")
        for (h in holders) {
            apply("""{"TransactionType":"TrustSet","Account":"$h","LimitAmount":{"currency":"$code","issuer":"$issuer","value":"100000"}}""")
            // An amount of "0" only opens the trust line and sends no tokens.
            if (amount != "0") apply("""{"TransactionType":"Payment","Account":"$issuer","Destination":"$h","Amount":{"currency":"$code","issuer":"$issuer","value":"$amount"}}""")
        }
        return issuer
    }

    @Test
    fun createPoolTakesTheStartingPriceEstimatedFromOtherPools() {
        val (maker, _) = Faucet.newWallet()
        node.fund(maker)
        // Both the maker and the test wallet hold 1000 of each token, so either one can fund a
        // pool.
        val usd = issue("USD", "1000", maker, w.address)
        val eur = issue("EUR", "1000", maker, w.address)
        // 2 USD and 0.5 EUR for each XRP: through XRP, 1 USD is worth 0.25 EUR.
        apply("""{"TransactionType":"AMMCreate","Account":"$maker","Amount":"100000000","Amount2":{"currency":"USD","issuer":"$usd","value":"200"},"TradingFee":500}""")
        apply("""{"TransactionType":"AMMCreate","Account":"$maker","Amount":"100000000","Amount2":{"currency":"EUR","issuer":"$eur","value":"50"},"TradingFee":500}""")
        val a = PoolAsset("USD", usd)
        val b = PoolAsset("EUR", eur)
        show { CreatePoolScreen(vault, w.id, a, b) {} }
        await(t(R.string.createpool_estimated_price))
        // 0.5 EUR per XRP divided by 2 USD per XRP gives 0.25.
        rule.onNodeWithText("1 USD = 0.25 EUR").assertExists()
        rule.onNodeWithText(t(R.string.createpool_x_to_put_in, "USD")).performTextInput("40")
        press(t(R.string.createpool_use_the_estimated_price))
        // Putting in 40 USD at 0.25 EUR each fills the EUR field with 10.
        rule.onNodeWithText(t(R.string.createpool_x_to_put_in, "EUR")).assert(hasText("10"))
        press(t(R.string.label_review))
        sign(t(R.string.createpool_start_pool))
        await(t(R.string.createpool_the_x_x_pool_is_open, "USD", "EUR"))
        // The pool's ledger entry names the AMM account, and its reserves are then fetched.
        val amm = runBlocking { requestLedgerEntry(a, b) }["node"]!!.jsonObject["Account"]!!.jsonPrimitive.content
        val pool = runBlocking { fetchPool(amm) }
        // A reserve ratio of 10 / 40 = 0.25 shows the pool opened at the estimated price.
        assertEquals(BigDecimal("0.25"), pool.reserveB.divide(pool.reserveA).stripTrailingZeros())
    }

    @Test
    fun swapTellsAPartFillThenNothingAndShowsTheNewBalance() {
        val (maker, _) = Faucet.newWallet()
        node.fund(maker)
        val usd = issue("USD", "1000", maker)
        apply("""{"TransactionType":"TrustSet","Account":"${w.address}","LimitAmount":{"currency":"USD","issuer":"$usd","value":"100000"}}""")
        // The book holds 10 USD at 2 per XRP, the quoted price; 10 XRP at 1% slippage asks for at least 19.8.
        apply("""{"TransactionType":"OfferCreate","Account":"$maker","TakerGets":{"currency":"USD","issuer":"$usd","value":"10"},"TakerPays":"5000000"}""")
        show { SwapScreen(vault, w.id, null, null, "USD", usd) {} }
        await(t(R.string.order_review))
        rule.onNodeWithText(t(R.string.label_amount)).performTextInput("10")
        // XRP labels are counted before review so the count can be compared after the screen comes
        // back.
        val xrpRows = rule.onAllNodesWithText("XRP").fetchSemanticsNodes().size
        press(t(R.string.order_review))
        sign(t(R.string.label_swap))
        // The book holds only 10 USD, so the 10 XRP order fills half, 5 XRP for 10 USD, and the
        // message adds that the rest is cancelled.
        await(t(R.string.k_history_you_swapped_x_for_x, "5 XRP", "10 USD") + ". " + t(R.string.k_signrequest_fills_what_it_can_now_cancels))
        press(t(R.string.label_done))
        // Moving the point six places left turns available drops into XRP, as the label shows it.
        val available = BigDecimal(runBlocking { Chain.reader!!.read(w.address) as AccountState.Active }.availableDrops).movePointLeft(6)
        await(t(R.string.createpool_available_x_x, available.toPlainString(), "XRP"))
        // The form comes back with the same number of XRP labels as before.
        assertEquals(xrpRows, rule.onAllNodesWithText("XRP").fetchSemanticsNodes().size)
        // The book is now empty, so a second swap of the same amount fills nothing.
        press(t(R.string.order_review))
        sign(t(R.string.label_swap))
        await(t(R.string.swap_nothing_was_swapped_the_price_moved))
    }

    @Test
    fun liquidityMatchesTheOtherSideShowsTheVotesAndAPoolEmptiedSaysItIsGone() {
        val usd = issue("USD", "100", w.address)
        // 10,000,000 drops is 10 XRP against 20 USD, which is 2 USD per XRP.
        apply("""{"TransactionType":"AMMCreate","Account":"${w.address}","Amount":"10000000","Amount2":{"currency":"USD","issuer":"$usd","value":"20"},"TradingFee":500}""")
        val amm = runBlocking { requestLedgerEntry(PoolAsset("XRP", null), PoolAsset("USD", usd)) }["node"]!!.jsonObject["Account"]!!.jsonPrimitive.content
        show { LiquidityScreen(vault, w.id, amm, false) {} }
        await(t(R.string.liquidity_x_to_add, "USD"))
        rule.onNodeWithText(t(R.string.liquidity_x_to_add, "USD")).performTextInput("2")
        // Adding 2 USD at 2 USD per XRP fills the XRP field with 1.
        rule.onNodeWithText(t(R.string.liquidity_x_to_add, "XRP")).assert(hasText("1"))
        press(t(R.string.liquidity_fee_vote))
        // Right after creation the page shows 1 of 8 votes, and the wallet's own vote is listed
        // under its short address.
        await(t(R.string.liquidity_votes_x_of_x, 1, 8))
        rule.onNodeWithText(t(R.string.liquidity_x_you, shortAddress(w.address))).assertExists()
        press(t(R.string.liquidity_take_out))
        // Taking out all of the wallet's share empties the pool, so the screen then reports that
        // no pool exists for the pair.
        press(t(R.string.liquidity_all_of_them))
        press(t(R.string.label_review))
        sign(t(R.string.label_approve))
        press(t(R.string.label_done))
        await(t(R.string.createpool_no_pool_for_x_and_x, "XRP", "USD"))
    }
}
