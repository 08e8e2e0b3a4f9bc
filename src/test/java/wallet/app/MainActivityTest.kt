/*
 * Drives the whole MainActivity through its first-start lock: choosing a passcode, confirming it,
 * and starting over on a mismatch. It then checks navigation between the tabs and home, including
 * back presses, and a network change in settings. Every test after the first-start check types the
 * same passcode twice with typePasscode before it reaches home. Strings come from the running
 * activity through text.
 */
package wallet.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xts.node.Network

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs in the instance initialiser, so it is done before the rule starts the activity for each
     * test.
     */
    init { Host.prepare() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves resources through the running activity, so expected texts match what the activity
     * itself formats.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun typePasscode(code: String) {
        // Each digit is tapped as its own keypad key labelled with that digit, and OK then submits
        // the whole code.
        code.forEach { rule.onNodeWithText(it.toString()).performClick() }
        rule.onNodeWithText("OK").performClick()
    }

    @Test
    fun firstStartSetsAPasscodeThenShowsHome() {
        rule.onNodeWithText(text(R.string.lock_choose_a_passcode_of_4_to)).assertExists()
        typePasscode("2580")
        rule.onNodeWithText(text(R.string.lock_type_the_same_passcode_again)).assertExists()
        typePasscode("2580")
        rule.waitUntil(20_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.mainactivity_no_wallets_yet))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aMismatchedSecondPasscodeStartsOver() {
        typePasscode("2580")
        // A second code that differs from the first must return to choosing a passcode and show
        // the mismatch message.
        typePasscode("1470")
        rule.onNodeWithText(text(R.string.lock_they_didn_t_match_choose_your)).assertExists()
        rule.onNodeWithText(text(R.string.lock_choose_a_passcode_of_4_to)).assertExists()
    }

    @Test
    fun eachTabLeadsBackToHomeAndBackOnHomeLeaves() {
        typePasscode("2580")
        typePasscode("2580")
        val home = text(R.string.mainactivity_no_wallets_yet)
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(home)).fetchSemanticsNodes().isNotEmpty() }
        // Dispatches back on the UI thread through the activity's dispatcher, the same path a
        // system back press takes.
        fun pressBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // For each tab, leaving through the wallet tab and leaving through back must both land on
        // home.
        for (tab in listOf(R.string.label_messages, R.string.vault_title, R.string.label_settings)) {
            rule.onNodeWithText(text(tab)).performScrollTo().performClick()
            rule.onNodeWithText(home).assertDoesNotExist()
            rule.onNodeWithText(text(R.string.label_wallet)).performClick()
            rule.onNodeWithText(home).assertExists()
            rule.onNodeWithText(text(tab)).performScrollTo().performClick()
            pressBack()
            rule.onNodeWithText(home).assertExists()
        }
        // After all the round trips the activity is still running, and one more back press on home
        // finishes it.
        assertFalse(rule.activity.isFinishing)
        pressBack()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun settingsChangeTheNetworkThatIsUsed() {
        typePasscode("2580")
        typePasscode("2580")
        rule.waitUntil(20_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.label_settings))).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText(text(R.string.label_settings)).performScrollTo().performClick()
        // Picks testnet by its label. The choice must reach Chain.network, the "network" key in
        // the "xts" preferences, and Chain.saved.
        rule.onNodeWithText(Network.TESTNET.label).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Network.TESTNET, Chain.network)
        val saved = rule.activity.getSharedPreferences("xts", Context.MODE_PRIVATE).getString("network", null)
        assertEquals(Network.TESTNET.name, saved)
        assertEquals(Network.TESTNET, Chain.saved(rule.activity))
    }
}
