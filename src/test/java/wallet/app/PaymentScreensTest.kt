/*
 * Tests wallet, escrow, send, token, QR, scan, sign-in and export paths against a local node that
 * also hosts the sign-request service. OnStandIns sets up each test in a fixed order: start the
 * node, point the app's hosts at it, choose DEVNET, then create a vault holding one funded wallet.
 * It shuts the node client and the node down afterwards. WalletScreenTest composes screens inside
 * MainActivity. PaymentScreensTest calls the screens' helper functions with MutableState values,
 * the way the screens hold their fields. issueUsd builds a USD issuer, and Json parses transaction
 * JSON for node.applyAs.
 */
package wallet.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import example.Host
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.faucet.Faucet
import stubs.http.SignRequests
import stubs.node.XrplNodeStub
import xts.app.OutTransfer
import xts.app.autofillTx
import xts.app.awaitLedger
import xts.app.sendPaymentCoroutine
import xts.app.sendScreenCheck
import xts.app.sendScreenSend
import xts.app.submitSend
import xts.app.submitSigned
import xts.msg.KeyTransfer
import xts.node.Accounts
import xts.node.AccountState
import xts.scan.Scanner
import xts.tx.Outcome
import xts.tx.Rippling
import xts.tx.Sender
import xts.tx.TxSigner
import xts.vault.AddressBook
import xts.vault.Recurring
import xts.vault.KdfCost
import xts.vault.Vault
import xts.vault.WalletSecret

/** A funded wallet [wallet] (PIN [pin]) in the app's vault, with the app's servers sent to the node and sign-request stand-ins. */
abstract class OnStandIns {
    init { Host.prepare() }

    protected val ctx: Context = ApplicationProvider.getApplicationContext()
    protected val site = SignRequests()
    /**
     * The node also hosts the sign-request service, so sign-in requests are loaded and answered
     * through the same server.
     */
    protected val node = XrplNodeStub(services = listOf(site.service))
    protected lateinit var vault: Vault
    protected lateinit var book: AddressBook
    protected lateinit var wallet: Vault.Wallet
    /**
     * The same value serves as the wallet's password and as the PIN passed to vault calls.
     */
    protected val pin = "258036"

    @Before
    fun setUp() {
        val port = node.start()
        // commit writes synchronously, so Hosts.init on the next line reads the node's port.
        ctx.getSharedPreferences("xts", Context.MODE_PRIVATE).edit().putString("hosts", "http://127.0.0.1:$port").commit()
        Hosts.init(ctx)
        Chain.choose(ctx, xts.node.Network.DEVNET)
        val files = DirFiles(ctx)
        vault = Vault(files, KeystoreDevice(ctx), AndroidClocks.INSTANCE)
        book = AddressBook(files, KeystoreDevice(ctx))
        val (address, seed) = Faucet.newWallet()
        node.fund(address)
        // Adds the faucet's seed under the name Main. The assertion checks that the vault derives
        // the same address the faucet reported.
        wallet = vault.add(WalletSecret.fromSeed(seed), "Main", pin, KdfCost(1, 8 * 1024 * 1024), pin = true)
        assertEquals(address, wallet.address)
    }

    @After
    fun tearDown() { Chain.node?.close(); node.stop() }

    /** An issuer of USD that [holders] trust, with [amount] USD paid to [wallet]. */
    protected fun issueUsd(amount: String, vararg holders: String): String {
        val (issuer, _) = Faucet.newWallet()
        node.fund(issuer)
        node.applyAs(JsonObject(mapOf("TransactionType" to JsonPrimitive("AccountSet"), "Account" to JsonPrimitive(issuer), "SetFlag" to JsonPrimitive(8))))
        // Each holder trusts the issuer, but the payment goes only to wallet. Callers therefore
        // list wallet.address among the holders.
        for (h in holders) node.applyAs(Json("""{"TransactionType":"TrustSet","Account":"$h","LimitAmount":{"currency":"USD","issuer":"$issuer","value":"1000"}}"""))
        node.applyAs(Json("""{"TransactionType":"Payment","Account":"$issuer","Destination":"${wallet.address}","Amount":{"currency":"USD","issuer":"$issuer","value":"$amount"}}"""))
        return issuer
    }

    /**
     * Parses and casts to JsonObject, throwing ClassCastException for anything else. The full
     * qualification is needed because this function's name matches kotlinx's Json.
     */
    protected fun Json(s: String) = kotlinx.serialization.json.Json.parseToJsonElement(s) as JsonObject
}

/** J6: the wallet screen in the app's activity. */
@RunWith(RobolectricTestRunner::class)
class WalletScreenTest : OnStandIns() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun walletShowsFundedXrpAndTokens() {
        issueUsd("25", wallet.address)
        // The expected XRP text is computed from the node's drops before the screen reads them.
        val xrp = tr(R.string.home_x_xrp, Accounts.formatXrp(node.ledger.drops(wallet.address)))
        rule.runOnUiThread { rule.activity.setContent { WalletScreen(vault, wallet.id, { null }, {}, {}) } }
        // "25" appears only once the USD line has loaded. The XRP and USD texts are checked after
        // that.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("25").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(xrp)[0].assertExists()
        rule.onAllNodesWithText("USD")[0].assertExists()
        // Clears the content so the wallet screen stops composing before the test ends.
        rule.runOnUiThread { rule.activity.setContent {} }
    }

    @Test
    fun escrowsOpenFromTheWalletAndListACreatedEscrow() {
        val (friend, _) = Faucet.newWallet()
        node.fund(friend)
        book.add("Ann", friend, null)
        node.applyAs(Json("""{"TransactionType":"EscrowCreate","Account":"${wallet.address}","Destination":"$friend",
            "Amount":"5000000","FinishAfter":${node.ledger.now() + 3600}}"""))
        // The escrow's release time as the chain lists it. single fails unless exactly one escrow
        // exists.
        val release = runBlocking { xts.tx.Escrows.list(Chain.node!!, wallet.address) }.single().finishAfterUnix!!
        // The wallet screen's last callback sets this state, and the when below then composes the
        // escrows screen.
        val screen = mutableStateOf<Screen>(Screen.Wallet(wallet.id))
        // Routed the way MainActivity routes them: the wallet's Escrows chip opens Screen.Escrows.
        rule.runOnUiThread {
            rule.activity.setContent {
                when (val s = screen.value) {
                    is Screen.Escrows -> EscrowsScreen(vault, book, s.id) {}
                    else -> WalletScreen(vault, wallet.id, { null }, {}) { screen.value = it }
                }
            }
        }
        rule.waitUntil(20_000) { rule.onAllNodesWithText(tr(R.string.home_total_balance)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(tr(R.string.label_escrows)).performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText(tr(R.string.escrows_locked_by_x, wallet.name)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("5 XRP").assertExists()
        rule.onNodeWithText(tr(R.string.escrows_for_x, "Ann")).assertExists()
        // Formats the release time with the app's own pattern in the system zone, the text
        // expected after "locked until".
        val time = java.time.format.DateTimeFormatter.ofPattern(tr(R.string.escrows_d_mmm_yyyy_h_mm_a))
            .format(java.time.Instant.ofEpochSecond(release).atZone(java.time.ZoneId.systemDefault()))
        rule.onNodeWithText(tr(R.string.escrows_locked_until_x, time)).assertExists()
    }

    @Test
    fun sendsAddressNoticeGoesWhenAContactIsPicked() {
        book.add("Ann", Faucet.newWallet().first, null)
        // Opens Send with an invalid prefilled address and an amount of 1. Review must show the
        // address error, and picking the contact must replace the address and clear the error.
        rule.runOnUiThread { rule.activity.setContent { SendScreen(vault, book, Recurring(DirFiles(ctx), KeystoreDevice(ctx)), Screen.Send(wallet.id, "rNotAnAddress123", amount = "1")) {} } }
        rule.onNodeWithText(tr(R.string.send_review_payment)).performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText(tr(R.string.send_that_isn_t_a_valid_xrp)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(tr(R.string.label_contacts)).performScrollTo().performClick()
        rule.onNodeWithText("Ann").performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText(tr(R.string.send_that_isn_t_a_valid_xrp)).fetchSemanticsNodes().isEmpty() }
    }
}

/** J7–J13 through the screens' own paths, the way the screens call them. */
@RunWith(RobolectricTestRunner::class)
class PaymentScreensTest : OnStandIns() {
    private fun <T> state(v: T): MutableState<T> = mutableStateOf(v)

    @Test
    fun sendMovesXrpWithATag() = runBlocking {
        val (dest, _) = Faucet.newWallet()
        node.fund(dest)
        val before = node.ledger.drops(dest)
        // Fresh states for each screen field, the same values a user would leave after filling in
        // the form.
        val problem = state<String?>(null); val review = state<OutTransfer?>(null); val step = state(Step.FORM)
        val to = state(dest); val tag = state("42"); val memo = state("rent")
        // Validates the form. On success it leaves problem null, fills review and moves step to
        // REVIEW.
        sendScreenCheck(wallet, state(false), problem, state("12.5"), to, tag, vault, book, state(false), memo, review, step)
        assertNull(problem.value)
        assertEquals(Step.REVIEW, step.value)
        val result = state<String?>(null)
        // Signs with the PIN and submits. step must reach DONE once the payment is in.
        sendScreenSend({}, review, to, tag, state(null), vault, wallet.id, step, wallet, memo, result, pin)
        assertEquals(Step.DONE, step.value)
        // 12.5 XRP is 12,500,000 drops added to the destination.
        assertEquals(before + 12_500_000, node.ledger.drops(dest))
        // The last ledger transaction must carry DestinationTag 42, taken from the tag field.
        assertEquals(42L, node.ledger.txs.last().tx["DestinationTag"]!!.jsonPrimitive.content.toLong())
    }

    @Test
    fun sendRefusesAnEmptyOrInvalidAddressAndItsOwn() = runBlocking {
        // An empty address, a malformed one and the wallet's own address each give their message
        // and leave step at FORM.
        for ((address, why) in listOf("" to R.string.send_that_isn_t_a_valid_xrp, "rNotAnAddress123" to R.string.send_that_isn_t_a_valid_xrp,
                wallet.address to R.string.send_that_s_this_wallet_s_own)) {
            val problem = state<String?>(null); val step = state(Step.FORM)
            sendScreenCheck(wallet, state(false), problem, state("1"), state(address), state(""), vault, book, state(false), state(""), state(null), step)
            assertEquals(tr(why), problem.value)
            assertEquals(Step.FORM, step.value)
        }
    }

    @Test
    fun sendTokenMovesAnIssuedTokenAndNeedsTheirTrustLine() = runBlocking {
        val (dest, _) = Faucet.newWallet()
        val (stranger, _) = Faucet.newWallet()
        node.fund(dest); node.fund(stranger)
        val issuer = issueUsd("40", wallet.address, dest)
        val problem = state<String?>(null); val review = state<Rippling?>(null)
        // The stranger has no USD trust line, so the check must name USD in its message.
        submitSend(wallet, issuer, "USD", state(false), problem, state(stranger), state("5"), "USD", state(""), review)
        assertEquals(tr(R.string.token_that_account_hasn_t_added_x, "USD"), problem.value)
        val amount = state("15")
        submitSend(wallet, issuer, "USD", state(false), problem, state(dest), amount, "USD", state(""), review)
        assertNull(problem.value)
        val sender = Sender(Chain.node!!)
        // The key is taken from the opened vault, which is wiped in finally even when txKey
        // throws.
        val key = vault.open(wallet.id, pin).let { try { it.txKey() } finally { it.wipe() } }
        // Builds the payment the screen would send from the reviewed path, then autofills it
        // through the node before signing.
        val filled = autofillTx(sender, sendPaymentCoroutine(wallet, dest, "USD", issuer, review.value!!, null, amount, state("")) as JsonObject)
        val signed = TxSigner.sign(filled, key)
        // Submission must return null here. The ledger wait then has to give a successful final
        // outcome, and the cast fails on any other outcome.
        assertNull(submitSigned(sender, signed))
        assertTrue((awaitLedger(sender, signed, filled) as Outcome.Final).success)
        val held = (Chain.reader!!.read(dest) as AccountState.Active).tokens.single { it.issuer == issuer }
        // The destination must hold 15 USD, compared with a tolerance of 1e-9.
        assertEquals(15.0, held.balance.toDouble(), 1e-9)
    }

    @Test
    fun receiveQrCarriesThePaymentLink() {
        val link = Scanner.requestUri(wallet.address, 9, "2")
        val bitmap = qrBitmap(link).asAndroidBitmap()
        // Copies the bitmap's pixels into the int array that RGBLuminanceSource reads.
        val px = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, px)))
        // PURE_BARCODE tells the ZXing reader that the image holds only the code, with no other
        // content to search.
        assertEquals(link, QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text)
    }

    @Test
    fun scannedPaymentLinkOpensSendFilledInASignIdOpensSignAndSecretsAndKeyCodesDoNot() {
        val (to, seed) = Faucet.newWallet()
        // A payment link opens Send for the current wallet with the link's destination and its two
        // values.
        assertEquals(Screen.Send(wallet.id, to, "7", "5"), scannedTo(Scanner.requestUri(to, 7, "5"), wallet.id).first)
        // A scanned seed opens nothing and gives the secret-key warning instead.
        assertEquals(null to tr(R.string.send_that_qr_holds_a_secret_key), scannedTo(seed, wallet.id))
        // Without a current wallet, an address gives the create-or-import message.
        assertEquals(null to tr(R.string.sign_create_or_import_a_wallet_first), scannedTo(to, null))
        // Surrounding spaces are trimmed, and the rest opens Sign with that id.
        assertEquals(Screen.Sign("a1b2c3d4e5") to null, scannedTo(" a1b2c3d4e5 ", wallet.id))
        // KeyTransfer.PREFIX followed by this text is refused as a messaging key code.
        assertEquals(null to tr(R.string.sign_that_s_a_messaging_key_code), scannedTo(KeyTransfer.PREFIX + "s" + "a".repeat(40), wallet.id))
    }

    @Test
    fun signInRequestIsSignedAndPostedToItsCallback() = runBlocking {
        // offer returns a short id and a full link for the same request, and both must load to the
        // same id.
        val (short, link) = site.offer("site.example")
        val request = loadSignRequest(short)
        assertEquals(loadSignRequest(link).id, request.id)
        // The first value of the answer must be true, and the site must then have received the
        // wallet's address under "account".
        assertEquals(true, answerSignRequest(vault, wallet, request, pin).first)
        assertEquals(wallet.address, site.received[request.id]!!["account"]!!.jsonPrimitive.content)
        // An unknown id must fail with the expired-request message.
        val expired = runCatching { loadSignRequest("nosuchid") }.exceptionOrNull()
        assertEquals(tr(R.string.sign_this_request_has_expired_make_a), expired?.message)
    }

    @Test
    fun exportWritesTheHistoryRowsAsCsv() = runBlocking {
        val (dest, _) = Faucet.newWallet()
        // node.fund returns the hash of the destination's funding transaction.
        val hash = node.fund(dest)
        node.applyAs(Json("""{"TransactionType":"Payment","Account":"$dest","Destination":"${wallet.address}","Amount":"3000000"}"""))
        // Splits the export on CRLF and drops empty lines, taking the first of exportPeriods.
        val lines = exportHistory(ctx, wallet.address, { null }, exportPeriods()[0]).readText().split("\r\n").filter { it.isNotEmpty() }
        assertEquals(xts.node.Export.HEADER.joinToString(",") { "\"$it\"" }, lines[0])
        // The header and two rows: the wallet's own funding and the 3 XRP payment. The
        // destination's funding does not touch the wallet, so its hash must not appear.
        assertEquals(3, lines.size)
        assertTrue(lines.any { it.contains("\"3\",\"XRP\"") })
        assertTrue(lines.none { it.contains(hash) })
    }
}
