package wallet.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.faucet.Faucet
import stubs.node.Ledger
import xts.node.Describe

/** J11: requests from the sign-request stand-in, read, described or refused the way the Sign screen reads them. */
@RunWith(RobolectricTestRunner::class)
class SignRequestTest : OnStandIns() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun requestsShowWhatTheyDoAndSign() = runBlocking {
        val (dest, _) = Faucet.newWallet()
        node.fund(dest)
        // The balance in drops before payment, so the exact increase can be checked.
        val before = node.ledger.drops(dest)
        // 2,600,000 drops is the 2.6 XRP in the expected line, and DestinationTag 7 appears as "
        // (tag 7)".
        val (short, _) = site.offer("site.example", Json("""{"TransactionType":"Payment","Destination":"$dest","Amount":"2600000","DestinationTag":7}"""), reply = false)
        val pay = tr(R.string.k_signrequest_pay_x_to_x_x, "2.6 XRP", dest, " (tag 7)")
        rule.runOnUiThread { rule.activity.setContent { SignScreen(vault, short, wallet.id) {} } }
        rule.waitUntil(20_000) { rule.onAllNodesWithText(pay).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(tr(R.string.sign_verified_request_from_x, "site.example"))[0].assertExists()
        // SignScreen is removed before the same request is answered directly below.
        rule.runOnUiThread { rule.activity.setContent {} }
        // done serves both as the assertion message for ok and as the history text checked below.
        val (ok, done) = answerSignRequest(vault, wallet, loadSignRequest(short), pin)
        assertTrue(done, ok)
        // The destination must gain exactly the requested amount.
        assertEquals(before + 2_600_000, node.ledger.drops(dest))
        assertTrue(done, done.startsWith(tr(R.string.k_history_you_sent_x_to_x_x, "2.6 XRP", Describe.short(dest), " (tag 7)")))

        val (issuer, _) = Faucet.newWallet()
        val usd = """{"currency":"USD","issuer":"$issuer","value":"5"}"""
        // Each pair is a raw transaction and its expected first description line; 3,000,000 and
        // 1,000,000 drops read as 3 XRP and 1 XRP.
        for ((tx, line) in listOf(
            """{"TransactionType":"OfferCreate","TakerGets":"3000000","TakerPays":$usd}""" to
                tr(R.string.k_signrequest_place_an_order_give_up_to, "3 XRP", "5 USD"),
            """{"TransactionType":"TrustSet","LimitAmount":{"currency":"EUR","issuer":"$issuer","value":"100"}}""" to
                tr(R.string.k_signrequest_add_the_token_x_from_x, "EUR", issuer),
            """{"TransactionType":"AMMDeposit","Asset":{"currency":"XRP"},"Asset2":{"currency":"USD","issuer":"$issuer"},"Amount":"1000000","Amount2":$usd,"Flags":1048576}""" to
                tr(R.string.k_signrequest_add_x_and_x_to_the, "1 XRP", "5 USD", "XRP/USD"),
        )) {
            val request = loadSignRequest(site.offer("site.example", Json(tx)).first)
            // describe() gives the action line, followed by the line saying where the result is
            // reported.
            assertEquals(listOf(line, tr(R.string.k_signrequest_the_result_will_be_reported_to, "site.example")), request.describe())
            assertTrue(answerSignRequest(vault, wallet, request, pin).first)
            // After answering, the site must hold a reply under the request's id.
            assertTrue(site.received.containsKey(request.id))
        }
    }

    @Test
    fun expiredOtherNetworkAndUnsignedRequestsAreRefused() {
        val pay = Json("""{"TransactionType":"Payment","Destination":"${Faucet.newWallet().first}","Amount":"1000000"}""")
        // Seconds since the ledger epoch, the unit the expiry is given in; an expiry 60 seconds
        // before this is already past.
        val now = System.currentTimeMillis() / 1000 - Ledger.RIPPLE_EPOCH
        for ((short, why) in listOf(
            site.offer("site.example", pay, expires = now - 60).first to tr(R.string.k_signrequest_this_request_has_expired_ask_the),
            site.offer("site.example", pay, network = "testnet").first to tr(R.string.k_signrequest_this_request_is_for_x_but, "Testnet", "Devnet"),
            site.offer("other.example").first to tr(R.string.k_signrequest_this_sign_in_isn_t_from),
        )) assertEquals(why, runCatching { loadSignRequest(short) }.exceptionOrNull()?.message)
    }
}
