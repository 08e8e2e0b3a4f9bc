package wallet.app

import android.content.Context
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.work.WorkManager
import example.Host
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.http.fxRates
import stubs.msg.EchoAccount
import stubs.node.XrplNodeStub
import xts.msg.MessagingPrefs
import xts.msg.MsgStore
import xts.msg.Payer
import xts.node.Network
import xts.vault.KdfCost
import xts.vault.SecretKind
import xts.vault.Vault
import xts.vault.WalletSecret
import java.util.concurrent.TimeUnit

/** J33 Settings (language, currency, payment alerts, auto-lock) and J44 the messaging echo test. */
@RunWith(RobolectricTestRunner::class)
class SettingsEchoTest {
    /**
     * Kotlin runs initializers in declaration order, so this runs before the rule below is created
     * and Host is prepared before MainActivity starts.
     */
    init { Host.prepare() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Besides the ledger it serves fxRates, which supplies the exchange rate the currency check
     * relies on.
     */
    private val node = XrplNodeStub(services = listOf(fxRates))
    /**
     * A getter, so it reads the current activity each time rather than capturing it when the class
     * is built.
     */
    private val ctx: Context get() = rule.activity.applicationContext
    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * Scrolls first so that a node lower down a long screen can still be clicked.
     */
    private fun tap(s: String) = rule.onNodeWithText(s).performScrollTo().performClick()

    /**
     * Must run before any screen uses the network: start() returns the port written into the hosts
     * preference, and commit writes synchronously so the values are stored before Hosts.init reads
     * the context.
     */
    private fun standIn() {
        ctx.getSharedPreferences("xts", Context.MODE_PRIVATE).edit()
            .putString("hosts", "http://127.0.0.1:${node.start()}").putString("network", "DEVNET").commit()
        Hosts.init(ctx)
    }

    @After fun down() = node.stop()

    @Test
    @Config(qualifiers = "fr-rFR")
    fun settingsLanguageCurrencyAlertsAndAutoLockAreUsed() {
        standIn()
        // Types the passcode 2580 on the keypad and presses OK, twice, before the settings entry
        // is awaited.
        repeat(2) { "2580".forEach { d -> tap(d.toString()) }; tap("OK") }
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text(R.string.label_settings))).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.label_settings))

        // language: the guide link and money formats follow English instead of the phone's French
        tap("English")
        tap(text(R.string.mainactivity_help_how_to_use_xts))
        // The intent the activity started carries the guide URL, and its lang parameter shows that
        // English overrides the fr-rFR qualifier.
        assertEquals("https://wallet-site.example/wallet?lang=en#guide", shadowOf(rule.activity).nextStartedActivity.dataString)
        // currency: fiat values come in pounds at the fx stand-in's rate (10 XRP at $0.50 = $5 = £3.95)
        tap("GBP")
        // Rates are fetched from the fxRates service before the amount is formatted.
        runBlocking { Fiat.refresh() }
        assertEquals("£3.95", Fiat.of(10.0, 0.5))

        // payment alerts: switching off cancels the scheduled check, switching on schedules it again
        fun scheduled() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("xts-payment-check").get().any { !it.state.isFinished }
        // Alerts start out scheduled, so the first tap turns them off and the second turns them
        // back on.
        assertTrue(scheduled())
        tap(text(R.string.mainactivity_payment_alerts))
        assertFalse(scheduled())
        tap(text(R.string.mainactivity_payment_alerts))
        assertTrue(scheduled())

        // auto-lock "at once": leaving the app for no time at all locks it (the default, 1 min, would not)
        tap(text(R.string.mainactivity_at_once))
        // Passing through STARTED pauses the activity and returning to RESUMED brings it back with
        // no time elapsed, which with the zero delay must already show the lock screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText(text(R.string.lock_enter_passcode)).assertExists()
    }

    @Test
    fun echoTestOnTheMessagesScreenGetsAReply() {
        standIn()
        Chain.start(ctx)
        // Replies from MsgNet.ECHO_ADDRESS using the devnet messaging settings; it is stopped at
        // the end of the test.
        val echo = EchoAccount(node, MsgNet.ECHO_ADDRESS, MsgNet.settings(Network.DEVNET)).apply { start() }
        val files = DirFiles(ctx); val device = KeystoreDevice(ctx)
        val vault = Vault(files, device, AndroidClocks.INSTANCE)
        // The store and prefs use the same files and device as the vault.
        Messaging.init(MsgStore(files, device), MessagingPrefs(files, device), ctx) { null }
        val pw = "echo 2580 ok"
        val w = vault.add(WalletSecret.generate(SecretKind.FAMILY_SEED), "Eve", pw, KdfCost.TEST)
        node.fund(w.address); node.fund(w.messagingAddress)
        // switchOn runs on Chain.work and can raise a key prompt, so pump keeps the looper moving
        // and answers the prompt until the job completes.
        val on = Chain.work.launch { Messaging.switchOn(vault, w, pw) }
        pump(vault, pw) { on.isCompleted }

        // The approval dialog is composed beside the messages screen only while Messaging.ask is
        // set.
        rule.runOnUiThread { rule.activity.setContent { MessagesScreen(vault, w.id) {}; Messaging.ask?.let { MessagingAsk(vault, it) } } }
        tap(text(R.string.messages_test_xts_echo))
        // the user approves in the dialog, over the echo chat that the button opened
        rule.waitUntil(20_000) { Messaging.ask?.answer?.isCompleted == false }
        rule.onNodeWithText(text(R.string.messages_wallet_password)).performTextInput(pw)
        rule.onNodeWithText(text(R.string.label_approve)).performClick()
        val test = text(R.string.mainactivity_xts_echo_test)
        pump(vault, pw) { Messaging.state.lines.any { !it.fromMe && it.peer == MsgNet.ECHO_ADDRESS && it.text == test } }
        // Two nodes: the sent message and the echoed reply.
        rule.onAllNodesWithText(test).assertCountEquals(2)
        echo.stop()
        Messaging.stop()
        Chain.node?.close()
    }

    /** Pumps the main looper until [done], answering the messaging key prompt with [vault]'s key as the user would. */
    private fun pump(vault: Vault, pw: String, done: () -> Boolean) {
        // At most 1500 rounds, each idling the main looper for one second of shadow time and
        // sleeping 20 ms of real time, which is about 30 s of sleep before giving up.
        repeat(1500) {
            // Each prompt is answered only once, with the key built from the opened wallet and its
            // messagingPayer.
            Messaging.ask?.let { a ->
                if (!a.answer.isCompleted) a.answer.complete(Payer.key(vault.open(a.walletId, pw), vault.wallet(a.walletId).messagingPayer))
            }
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            Thread.sleep(20)
        }
        // The failure message includes the messaging status, so a timeout shows where the flow
        // stopped.
        error("timed out: ${Messaging.state.status}")
    }
}
