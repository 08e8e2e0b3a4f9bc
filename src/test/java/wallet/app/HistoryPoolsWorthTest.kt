/*
 * Tests four screens (history, token clean-up, pools and account worth) by first building ledger
 * state from transactions applied to the test node, then composing one screen with show. Each test
 * waits for the screen's text and then checks either what is displayed or what the chain reads
 * afterwards. issue builds each token fixture: a funded issuer, a trust line from the holder, and
 * an optional payment. gone and click are small wait and tap helpers over the shared compose rule.
 * The pools and worth tests switch Chain to MAINNET only after their fixtures are applied and
 * before the screen is composed.
 */
package wallet.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import xts.node.AccountState
import xts.node.Accounts
import xts.node.Network
import xts.node.PoolAsset
import xts.vault.AddressBook

/** J12 history, J17 token clean-up, J19 pools and J25 account worth, driven through their screens against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HistoryPoolsWorthTest : OnNodeStandIn(listOf(stubs.http.pools, stubs.http.worth)) {
    /** A new issuer (rippling on) of [code], whose tokens [holder] trusts and holds [amount] of. */
    private fun issue(code: String, amount: String, holder: String = w.address): String {
        val (issuer, _) = Faucet.newWallet()
        node.fund(issuer)
        apply("""{"TransactionType":"AccountSet","Account":"$issuer","SetFlag":8}""")
        apply("""{"TransactionType":"TrustSet","Account":"$holder","LimitAmount":{"currency":"$code","issuer":"$issuer","value":"1000"}}""")
        // A zero amount skips the payment, which leaves a trust line holding nothing. The clean-up
        // test relies on this to get an empty line next to one with a balance.
        if (amount != "0") apply("""{"TransactionType":"Payment","Account":"$issuer","Destination":"$holder","Amount":{"currency":"$code","issuer":"$issuer","value":"$amount"}}""")
        return issuer
    }

    /**
     * Polls for up to 20 seconds until no node carries the text. ComposeTestRule.waitUntil throws
     * if that time runs out, which fails the test.
     */
    private fun gone(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Scrolls first so that an entry below the visible part of a list can still be tapped.
     * onNodeWithText fails if the text matches no node or several nodes.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun historyListsNewestFirstLoadsOlderAndShowsAnEntryInDetail() {
        val (friend, _) = Faucet.newWallet()
        // At this point only one transaction touches the address, the one that funded it, and
        // single fails on none or more than one. Its hash is what the detail view must show at the
        // end.
        val funding = node.ledger.txs.single { w.address in it.accounts }.tx["hash"]!!.jsonPrimitive.content
        node.fund(friend)
        // Thirty incoming payments of 1 to 30 XRP. Appending six zeros to i gives drops; for
        // example, i = 30 gives "30000000", which is 30 XRP. The 30 XRP payment is the newest
        // entry.
        for (i in 1..30) apply("""{"TransactionType":"Payment","Account":"$friend","Destination":"${w.address}","Amount":"${i}000000"}""")
        // Expected text of the oldest entry: the incoming funding of 1000 XRP, with a leading plus
        // because it came in.
        val oldest = "+${Accounts.formatXrp(1000 * 1_000_000L)} XRP"
        show { HistoryScreen(w.name, w.address, AddressBook(DirFiles(ctx), KeystoreDevice(ctx)), { null }, {}) }
        await("+30 XRP")
        // With 31 entries in all, the first page must stop before the funding entry, so that entry
        // is not shown before older entries are loaded.
        assertEquals(emptyList<Any>(), rule.onAllNodesWithText(oldest).fetchSemanticsNodes())
        click(tr(R.string.history_load_older))
        await(oldest)
        // Once the oldest entry has arrived, the load-older button must disappear, because the
        // history has no more entries to load.
        gone(tr(R.string.history_load_older))
        // Tapping the funding entry opens its detail, which must show the transaction id label and
        // the hash read from the ledger above.
        click(oldest)
        await(tr(R.string.history_transaction_id))
        rule.onNodeWithText(funding).assertExists()
    }

    @Test
    fun cleanupRemovesTheTickedZeroLineAndKeepsALineWithABalance() {
        // The USD line holds nothing and can be removed. The EUR line holds 5 and must stay both
        // listed and untouched.
        issue("USD", "0")
        issue("EUR", "5")
        show { CleanupScreen(vault, w.id) {} }
        await(tr(R.string.token_tokens_xts_can_t_accept_yet))
        // Matched as a substring because the row holds more text than the code and amount.
        rule.onNodeWithText("EUR 5", substring = true).assertExists()
        // Ticks only the zero line. The first press on the clean-up label asks for the wallet
        // password, and the second press on the same label submits.
        rule.onNodeWithText("USD 0", substring = true).performScrollTo().performClick()
        rule.onNodeWithText(tr(R.string.label_clean_up)).performScrollTo().performClick()
        await(tr(R.string.mainactivity_password))
        rule.onNodeWithText(tr(R.string.mainactivity_password)).performTextInput(pw)
        rule.onNodeWithText(tr(R.string.label_clean_up)).performClick()
        await(tr(R.string.token_done_the_reserve_those_tokens_held))
        // Reads the account from the chain after the screen reports it is done. Only the EUR trust
        // line may remain.
        val left = runBlocking { (Chain.reader!!.read(w.address) as AccountState.Active).tokens }
        assertEquals(listOf("EUR"), left.map { it.code })
    }

    @Test
    fun poolsListYoursPopularAndSearchAndFindOpensThePool() {
        val usd = issue("USD", "100")
        // A pool of 20 XRP (20,000,000 drops) against 20 USD, created by the same account that
        // holds the USD.
        apply("""{"TransactionType":"AMMCreate","Account":"${w.address}","Amount":"20000000",
            "Amount2":{"currency":"USD","issuer":"$usd","value":"20"},"TradingFee":500}""")
        // The pool's ledger entry names the pool's own account. The screen must pass that account
        // to its open callback.
        val mine = runBlocking { requestLedgerEntry(PoolAsset("XRP", null), PoolAsset("USD", usd)) }["node"]!!.jsonObject["Account"]!!.jsonPrimitive.content
        val (other, _) = Faucet.newWallet()
        node.fund(other)
        // A second pool, XRP / EUR, created by another funded account, so it must not appear in
        // the first list the screen shows.
        val eur = issue("EUR", "100", other)
        apply("""{"TransactionType":"AMMCreate","Account":"$other","Amount":"10000000",
            "Amount2":{"currency":"EUR","issuer":"$eur","value":"10"},"TradingFee":100}""")
        Chain.choose(ctx, Network.MAINNET)
        val opened = mutableListOf<String>()
        // opened collects every value the screen passes to its open callback, in order.
        show { PoolsScreen(vault, w.id, {}, null) { opened += it } }
        await("XRP / USD")
        assertEquals(emptyList<Any>(), rule.onAllNodesWithText("XRP / EUR").fetchSemanticsNodes())
        // Tapping this pool in the first list gives the first entry of opened. Finding the same
        // pair by its tokens later gives the second.
        click("XRP / USD")
        click(tr(R.string.label_popular))
        await("XRP / EUR")
        rule.onNodeWithText("XRP / USD").assertExists()
        // Typing "eur" filters the popular list, so XRP / USD must drop out of it.
        rule.onNodeWithText(tr(R.string.label_search)).performTextInput("eur")
        gone("XRP / USD")
        click(tr(R.string.label_find))
        // Each token field takes a code, and then a suggestion is picked. The picked node is a
        // clickable node containing the code that is not itself a text field, because the field
        // now holds the code too.
        for ((field, code) in listOf(R.string.pools_first_token to "XRP", R.string.pools_second_token to "USD")) {
            rule.onNodeWithText(tr(field)).performTextInput(code)
            rule.onNode(hasText(code, substring = true) and hasClickAction() and !hasSetTextAction()).performClick()
        }
        click(tr(R.string.pools_find_the_pool))
        // waitForIdle inside the poll lets the screen's work settle between checks. The wait ends
        // once the callback has fired twice.
        rule.waitUntil(20_000) { rule.waitForIdle(); opened.size == 2 }
        // The tap in the list and the search by token pair must both open the same pool account.
        assertEquals(listOf(mine, mine), opened)
    }

    @Test
    fun worthTotalsXrpAndEscrowsAndWarnsOfAnUnpricedToken() {
        // 7 USD from an issuer with no price, which the worth screen must count as unpriced.
        issue("USD", "7")
        val (friend, _) = Faucet.newWallet()
        node.fund(friend)
        // FinishAfter is an hour past the ledger's current time, so the escrow is still locked
        // when the screen reads it.
        val finish = node.ledger.now() + 3600
        apply("""{"TransactionType":"EscrowCreate","Account":"${w.address}","Destination":"$friend","Amount":"5000000","FinishAfter":$finish}""")
        Chain.choose(ctx, Network.MAINNET)
        show { WorthScreen(vault, w.id) {} }
        await(tr(R.string.worth_total))
        // Expected total in XRP: the account's drops after the escrow left, divided by a million,
        // plus the 5 XRP locked in the escrow. For example, 95,000,000 drops gives 95 + 5 = 100.
        val total = node.ledger.drops(w.address) / 1e6 + 5
        rule.onNodeWithText(tr(R.string.send_x_xrp, TokenValues.xrp(total))).assertExists()
        rule.onNodeWithText(tr(R.string.worth_xrp_in_escrows)).assertExists()
        // The plural form for a count of one, with that count also passed as its format argument,
        // which matches the single unpriced USD token.
        rule.onNodeWithText(trp(R.plurals.p_unpriced, 1, 1)).assertExists()
        // The unpriced token is still listed, its amount formatted the same way as XRP values.
        rule.onNodeWithText("${TokenValues.xrp(7.0)} USD").assertExists()
    }
}
