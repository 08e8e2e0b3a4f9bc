package wallet.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import example.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.faucet.Faucet
import xts.app.OutTransfer
import xts.app.sendScreenCheck
import xts.app.sendScreenSend
import xts.node.AccountState
import xts.node.Network
import xts.vault.AddressBook
import xts.vault.WalletSecret

/** The run on the stand-ins: passcode, a wallet sealed and reopened, faucet, balance, and an XRP payment. */
@RunWith(RobolectricTestRunner::class)
class DevnetWalletTest {
    init { Host.prepare() }
    private val node = Host.standIns()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = node.stop()

    @Test
    fun walletFundedFromTheFaucetSendsXrpOnDevnet() = runBlocking {
        val again = rule.activity.getString(R.string.lock_type_the_same_passcode_again)
        for (round in 0..1) for (key in listOf("2", "5", "8", "0", "OK")) rule.onNodeWithText(key).performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText(again).fetchSemanticsNodes().isEmpty() }
        assertEquals(Network.DEVNET, Chain.network)

        val vault = rule.activity.vault
        val password = "tide lantern orbit"
        val (address, seed) = Faucet.newWallet()
        val wallet = vault.add(WalletSecret.fromSeed(seed), "Devnet", password)
        assertEquals(address, vault.open(wallet.id, password).address())

        assertEquals(Faucet.XRP.toInt(), Chain.faucet(address))
        assertEquals(1000_000_000L, (Chain.reader!!.read(address) as AccountState.Active).balanceDrops)

        val other = Faucet.newWallet().first
        val to = mutableStateOf(other); val tag = mutableStateOf(""); val memo = mutableStateOf("")
        val review = mutableStateOf<OutTransfer?>(null); val step = mutableStateOf(Step.FORM); val problem = mutableStateOf<String?>(null)
        val book = AddressBook(DirFiles(rule.activity), KeystoreDevice(rule.activity))
        sendScreenCheck(wallet, mutableStateOf(false), problem, mutableStateOf("25"), to, tag, vault, book, mutableStateOf(false), memo, review, step)
        assertNull(problem.value)
        val fee = review.value!!.feeDrops
        val result = mutableStateOf<String?>(null)
        sendScreenSend({}, review, to, tag, mutableStateOf(null), vault, wallet.id, step, wallet, memo, result, password)
        assertNull(result.value, review.value)
        assertEquals(975_000_000L - fee, node.ledger.drops(address))
        assertEquals(25_000_000L, (Chain.reader!!.read(other) as AccountState.Active).balanceDrops)
    }
}
