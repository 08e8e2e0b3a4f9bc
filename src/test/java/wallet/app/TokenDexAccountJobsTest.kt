package wallet.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import example.Host
import io.ktor.server.routing.Route
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.activity.compose.setContent
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.faucet.Faucet
import stubs.node.XrplNodeStub
import java.math.BigDecimal
import xts.app.askDonationCoroutine
import xts.app.autofillTx
import xts.app.donationPayment
import xts.app.awaitLedger
import xts.app.submitSigned
import xts.node.AccountState
import xts.node.NodeError
import xts.node.PoolAsset
import xts.node.Token
import xts.tx.DeleteAccount
import xts.tx.Escrows
import xts.tx.Liquidity
import xts.tx.Outcome
import xts.tx.Sender
import xts.tx.Swap
import xts.tx.TxSigner
import xts.vault.AddressBook
import xts.vault.KdfCost
import xts.vault.Recurring
import xts.vault.Vault
import xts.vault.WalletSecret

/**
 * A wallet [w] (password [pw]) funded in the app's vault on devnet, on the node stand-in with the HTTP [services], which the
 * app reaches through Hosts; the app's activity runs in [rule].
 */
abstract class OnNodeStandIn(services: List<Route.(XrplNodeStub) -> Unit>) {
    /**
     * Runs before the rule below is created, since initializers run in declaration order.
     */
    init { Host.prepare() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The application context is available without the activity, so setUp can use it.
     */
    protected val ctx: Context = ApplicationProvider.getApplicationContext()
    protected val node = XrplNodeStub(services = services)
    protected lateinit var vault: Vault
    protected lateinit var w: Vault.Wallet
    /**
     * The wallet's password, shared by setUp, sign and the screens that ask for it.
     */
    protected val pw = "river-stone-9-lamp"

    @Before
    fun setUp() {
        // Order matters: start() gives the port, the preferences are committed before Hosts.init
        // reads the context, and Chain.start follows both.
        val port = node.start()
        ctx.getSharedPreferences("xts", Context.MODE_PRIVATE).edit()
            .putString("hosts", "http://127.0.0.1:$port").putString("network", "DEVNET").commit()
        Hosts.init(ctx)
        Chain.start(ctx)
        // The test rule runs effects on an unconfined dispatcher, so a screen's effect would make Donations' states first
        // on an IO thread, newer than an open composition snapshot. In the app, effects run on the main thread.
        Donations.lines
        vault = Vault(DirFiles(ctx), KeystoreDevice(ctx), AndroidClocks.INSTANCE)
        val (address, seed) = Faucet.newWallet()
        node.fund(address)
        w = vault.add(WalletSecret.fromSeed(seed), "Main", pw, KdfCost.TEST)
    }

    @After
    fun tearDown() {
        Chain.node?.close()
        node.stop()
    }

    /** Applies [tx] on the stand-in's ledger directly, as another account's wallet would have; it must succeed. */
    protected fun apply(tx: String) = node.applyAs(Json.parseToJsonElement(tx) as JsonObject)
        .also { assertEquals(tx, "tesSUCCESS", it.result) }
    /**
     * setContent has to run on the UI thread.
     */
    protected fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }
    /**
     * Waits up to 20 s for any node whose text matches.
     */
    protected fun await(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}

/** The token, DEX and account jobs (J14–J27) through the non-UI paths their screens call, against the node stand-in. */
@RunWith(RobolectricTestRunner::class)
class TokenDexAccountJobsTest : OnNodeStandIn(listOf(stubs.http.donations)) {
    /** What SignAndRun does for each step once the password is typed: fill, sign, submit, await. */
    private suspend fun sign(vararg steps: suspend () -> Any?): String {
        // Opened once for all steps and wiped in finally, whether the steps succeed, fail or
        // throw.
        val secret = vault.open(w.id, pw)
        try {
            val sender = Sender(Chain.node!!)
            // With no steps it stays empty, and sign returns "".
            var code = ""
            for (build in steps) {
                // Each step is built only when it is reached, so a later step can depend on the
                // ledger after the earlier ones.
                val filled = autofillTx(sender, build() as JsonObject)
                val signed = TxSigner.sign(filled, secret.txKey())
                // A non-null result from submitSigned returns its message, or "rejected", and
                // skips the remaining steps.
                submitSigned(sender, signed)?.let { return it.message ?: "rejected" }
                // The cast requires a final outcome; any other outcome throws a ClassCastException
                // out of the test.
                code = (awaitLedger(sender, signed, filled) as Outcome.Final).code
                // The first result code other than tesSUCCESS is returned and the remaining steps
                // are not run.
                if (code != "tesSUCCESS") return code
            }
            return code
        } finally {
            secret.wipe()
        }
    }

    /**
     * The cast assumes an active account and throws if the address is not.
     */
    private suspend fun tokens(address: String = w.address): List<Token> =
        (Chain.reader!!.read(address) as AccountState.Active).tokens

    /** An issuer of USD (rippling on) and a market maker selling 1 USD for 1 XRP. */
    private fun market(): String {
        val (issuer, _) = Faucet.newWallet()
        val (maker, _) = Faucet.newWallet()
        node.fund(issuer); node.fund(maker)
        // Values that are not already a JsonObject become string primitives, so numbers such as
        // SetFlag are sent as strings.
        fun apply(vararg f: Pair<String, Any>) = node.applyAs(JsonObject(f.associate { (k, v) ->
            k to (v as? JsonObject ?: JsonPrimitive(v.toString())) }))
        apply("TransactionType" to "AccountSet", "Account" to issuer, "SetFlag" to 8)
        apply("TransactionType" to "TrustSet", "Account" to maker, "LimitAmount" to usd(issuer, "100000"))
        apply("TransactionType" to "Payment", "Account" to issuer, "Destination" to maker, "Amount" to usd(issuer, "1000"))
        // 500 USD for 500,000,000 drops, which is 500 XRP, gives a book at 1 USD per XRP.
        apply("TransactionType" to "OfferCreate", "Account" to maker, "TakerGets" to usd(issuer, "500"), "TakerPays" to "500000000")
        return issuer
    }

    private fun usd(issuer: String, v: String) = xts.tx.Tokens.amount("USD", issuer, v)

    @Test
    fun trustLineIsAddedThenRemoved() {
        val issuer = market()
        fun t(id: Int, vararg a: Any) = ctx.getString(id, *a)
        fun signWith(label: String) {
            rule.waitUntil(20_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
            // The password is typed once the signing label is visible, then the label is clicked.
            rule.onNodeWithText(t(R.string.mainactivity_password)).performTextInput(pw)
            rule.onNodeWithText(label).performClick()
        }
        fun await(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Changing this state moves the single composition from AddTokenScreen to TokenScreen
        // without calling setContent again.
        var screen by mutableStateOf<Screen>(Screen.AddToken(w.id))
        rule.runOnUiThread {
            rule.activity.setContent {
                when (val s = screen) {
                    is Screen.AddToken -> AddTokenScreen(vault, s.id) {}
                    else -> TokenScreen(vault, w.id, "USD", issuer, {}, {}) {}
                }
            }
        }
        rule.onNodeWithText(t(R.string.token_token_code_e_g_usd_solo)).performTextInput("USD")
        rule.onNodeWithText(t(R.string.token_issuer_address)).performTextInput(issuer)
        rule.onNodeWithText(t(R.string.label_next)).performClick()
        signWith(t(R.string.label_add))
        await(t(R.string.token_added_you_can_now_receive_x, "USD"))
        // After the add, the wallet holds exactly one token line, for USD.
        assertEquals(listOf("USD"), runBlocking { tokens() }.map { it.code })
        screen = Screen.Token(w.id, "USD", issuer)
        await(t(R.string.token_remove_token))
        rule.onNodeWithText(t(R.string.token_remove_token)).performClick()
        signWith(t(R.string.token_remove_x, "USD"))
        await(t(R.string.token_removed_the_reserve_it_held_is))
        // After removal the account lists no tokens.
        assertEquals(emptyList<Token>(), runBlocking { tokens() })
    }

    @Test
    fun tokenDustIsDonatedOnMainnetOnlyWhenTheServiceTakesIt() = runBlocking {
        val issuer = market()
        // The USD line is added and 0.5 XRP is offered for at least 0.4 USD in one run, leaving
        // the small balance the test treats as dust.
        assertEquals("tesSUCCESS", sign({ addToken(w, PoolAsset("USD", issuer)) },
            { Swap.offer(w.address, "XRP", null, BigDecimal("0.5"), "USD", issuer, BigDecimal("0.4")) }))
        val dust = tokens().single()
        askDonationCoroutine(dust)
        // On devnet there is no receiver for the dust.
        assertEquals(null, Donations.receiverFor(dust))
        // After MAINNET is chosen the same dust does get a receiver.
        Chain.choose(ctx, xts.node.Network.MAINNET)
        askDonationCoroutine(dust)
        val collector = Donations.receiverFor(dust)!!
        assertEquals("tesSUCCESS", sign({ donationPayment(w, dust) }))
        // The wallet is left at zero and the collector holds exactly the donated amount.
        assertEquals(0.0, tokens().single().balance.toDouble(), 0.0)
        assertEquals(BigDecimal(dust.balance), BigDecimal(tokens(collector).single().balance))
        // The issuer applies one more AccountSet flag; after that, a copy of the dust with balance
        // 0.3 gets no receiver and a reason why not.
        node.applyAs(JsonObject(mapOf("TransactionType" to JsonPrimitive("AccountSet"), "Account" to JsonPrimitive(issuer),
            "SetFlag" to JsonPrimitive(7))))
        val frozen = dust.copy(balance = "0.3")
        askDonationCoroutine(frozen)
        assertEquals(null, Donations.receiverFor(frozen))
        assertTrue(Donations.whyNot(frozen) != null)
    }

    @Test
    fun swapOfXrpForATokenFillsAndAnOpenOrderIsCancelled() = runBlocking {
        val issuer = market()
        val xrp = SwapAsset("XRP", null, "XRP", BigDecimal(900))
        // held = false, so swapScreenAddToken adds the trust line in the same run, before the
        // offer.
        val target = SwapAsset("USD", issuer, "USD", BigDecimal.ZERO, held = false)
        assertEquals("tesSUCCESS", sign({ swapScreenAddToken(w, target) },
            { Swap.offer(w.address, "XRP", null, BigDecimal(10), "USD", issuer, Swap.minimum(BigDecimal(10), 1.0)) }))
        // At 1 USD per XRP, 10 XRP brings about 10 USD, and the test accepts 9.9 or more.
        assertTrue(BigDecimal(tokens().single().balance) >= BigDecimal("9.9"))
        // 5 XRP for 50 USD is ten times the book's price, so it does not fill and stays open.
        assertEquals("tesSUCCESS", sign({ Swap.limit(w.address, xrp.code, null, BigDecimal(5), "USD", issuer, BigDecimal(50), null) }))
        val open = swapScreenOpenOffers(w).single()
        assertEquals("tesSUCCESS", sign({ swapScreenCancelOpen(w, open) }))
        // After cancelling, no open offers remain.
        assertEquals(emptyList<Swap.Open>(), swapScreenOpenOffers(w))
    }

    @Test
    fun poolIsCreatedFilledEmptiedAndVotedOn() = runBlocking {
        val issuer = market()
        sign({ addToken(w, PoolAsset("USD", issuer)) },
            { Swap.offer(w.address, "XRP", null, BigDecimal(50), "USD", issuer, BigDecimal(49)) })
        val a = PoolAsset("XRP", null)
        val b = PoolAsset("USD", issuer)
        // Before creation the pool has no ledger entry, and requestLedgerEntry throws NodeError
        // with code entryNotFound.
        assertEquals("entryNotFound", try { requestLedgerEntry(a, b); "" } catch (e: NodeError) { e.code })
        // The per-object reserve in drops is passed to Liquidity.create.
        val fee = (Chain.reader!!.read(w.address) as AccountState.Active).reserve.perObjectDrops
        assertEquals("tesSUCCESS", sign({ Liquidity.create(w.address, a, b, BigDecimal(20), BigDecimal(20), 0.5, fee) }))
        val amm = requestLedgerEntry(a, b)["node"]!!.jsonObject["Account"]!!.jsonPrimitive.content
        // LP tokens are the wallet's token line issued by the AMM account.
        val lp = { runBlocking { BigDecimal(tokens().first { it.issuer == amm }.balance) } }
        val start = lp()
        // 2 XRP plus the USD amount matchB gives for it adds to the pool, so the LP balance rises.
        assertEquals("tesSUCCESS", sign({ fetchPool(amm).let { depositLiquidity(w, it, BigDecimal(2), it.matchB(BigDecimal(2))) } }))
        assertTrue(lp() > start)
        // Withdrawing half the starting LP amount leaves less than the start.
        assertEquals("tesSUCCESS", sign({ withdrawLiquidity(w, fetchPool(amm), start.divide(BigDecimal(2)), false) }))
        assertTrue(lp() < start)
        assertEquals("tesSUCCESS", sign({ voteLiquidity(w, fetchPool(amm), 0.3) }))
        // The wallet's vote reads back as 0.3, within 1e-9.
        assertEquals(0.3, fetchPool(amm).votes.single { it.account == w.address }.feePct, 1e-9)
    }

    @Test
    fun escrowIsCreatedAndFinishedAndAnotherCancelled() = runBlocking {
        val (friend, _) = Faucet.newWallet()
        node.fund(friend)
        val now = System.currentTimeMillis() / 1000
        // The first escrow can be finished after now + 60 and has no cancel time; the second can
        // also be finished after now + 60 and cancelled after now + 120.
        assertEquals("tesSUCCESS", sign({ Escrows.create(w.address, friend, 5_000_000, now + 60, null, null, now) },
            { Escrows.create(w.address, friend, 7_000_000, now + 60, now + 120, null, now) }))
        node.advance(1, 90)
        // A check time of now + 90 is past both finish times.
        assertTrue(Escrows.list(Chain.node!!, w.address).all { it.canFinish(System.currentTimeMillis() / 1000 + 90) })
        // The escrow without CancelAfter is the first one; its PreviousTxnID leads to the creating
        // transaction, whose Sequence is the OfferSequence that EscrowFinish needs.
        val made = node.ledger.state.values.first { it["LedgerEntryType"]?.jsonPrimitive?.content == "Escrow" &&
            it["CancelAfter"] == null }["PreviousTxnID"]!!.jsonPrimitive.content
        val seq = node.ledger.byHash[made]!!.tx["Sequence"]!!.jsonPrimitive.content.toLong()
        assertEquals("tesSUCCESS", node.applyAs(JsonObject(mapOf("TransactionType" to JsonPrimitive("EscrowFinish"),
            "Account" to JsonPrimitive(friend), "Owner" to JsonPrimitive(w.address), "OfferSequence" to JsonPrimitive(seq)))).result)
        node.advance(1, 60)
        val second = Escrows.list(Chain.node!!, w.address).single()
        // now + 150 is past the second escrow's cancel time of now + 120.
        assertTrue(second.canCancel(System.currentTimeMillis() / 1000 + 150))
        assertEquals("tesSUCCESS", sign({ Escrows.cancel(w.address, second) }))
        // With one finished and one cancelled, the wallet owns no escrows.
        assertEquals(emptyList<Escrows.Escrow>(), Escrows.list(Chain.node!!, w.address))
    }

    @Test
    fun nftListShowsAMintedToken() = runBlocking {
        node.applyAs(JsonObject(mapOf("TransactionType" to JsonPrimitive("NFTokenMint"), "Account" to JsonPrimitive(w.address),
            "NFTokenTaxon" to JsonPrimitive(7), "Flags" to JsonPrimitive(8))))
        val held = loadNfts(Chain.node!!, w.address).nfts.single()
        assertEquals(w.address, held.issuer)
        assertTrue(held.transferable)
    }

    @Test
    fun accountWithNoObjectsIsDeletedToADestination() = runBlocking {
        val (dest, _) = Faucet.newWallet()
        node.fund(dest)
        // Right after funding, the check reports a TooRecent blocker.
        assertTrue(check(w.address, dest, null).second.any { it is DeleteAccount.Blocker.TooRecent })
        // After node.advance(260) the same check reports no blockers.
        node.advance(260)
        val (plan, blockers) = check(w.address, dest, null)
        assertEquals(emptyList<DeleteAccount.Blocker>(), blockers)
        assertEquals("tesSUCCESS", sign({ DeleteAccount.tx(w.address, dest, null, plan.feeDrops) }))
        // A null root means the account no longer exists on the ledger.
        assertEquals(null, node.ledger.root(w.address))
    }

    @Test
    fun addressBookAddsFindsDeletesAndRefusesAnInvalidAddress() {
        val book = AddressBook(DirFiles(ctx), KeystoreDevice(ctx))
        val c = book.add("Ann", w.address, 42)
        assertEquals(c, book.find(w.address, 42))
        // The tag is part of the match, so looking up the address with no tag does not find the
        // contact saved with tag 42.
        assertEquals(null, book.find(w.address, null))
        // An invalid address makes add throw.
        assertTrue(runCatching { book.add("Bad", "rNotAnAddress", null) }.isFailure)
        book.remove(c.id)
        assertEquals(emptyList<AddressBook.Contact>(), book.all())
    }

    @Test
    fun recurringPaymentIsAddedAndItsReminderIsDue() {
        val plans = Recurring(DirFiles(ctx), KeystoreDevice(ctx))
        // A monthly "Rent" plan first due tomorrow.
        val p = plans.add(w.id, "Rent", w.address, null, "12", null, null, Recurring.Every.MONTHLY, today() + 1)
        // It is not due today.
        assertEquals(emptyList<Recurring.Plan>(), plans.due(today()))
        assertEquals(listOf(p.id), plans.due(today() + 1).map { it.id })
        plans.skip(p.id)
        // After skip it is not due the day after tomorrow either.
        assertEquals(emptyList<Recurring.Plan>(), plans.due(today() + 2))
    }
}
