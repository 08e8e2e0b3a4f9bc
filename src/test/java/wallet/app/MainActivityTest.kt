package wallet.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xts.node.Network

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { Host.prepare() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun typePasscode(code: String) {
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
        typePasscode("1470")
        rule.onNodeWithText(text(R.string.lock_they_didn_t_match_choose_your)).assertExists()
        rule.onNodeWithText(text(R.string.lock_choose_a_passcode_of_4_to)).assertExists()
    }

    @Test
    fun settingsChangeTheNetworkThatIsUsed() {
        typePasscode("2580")
        typePasscode("2580")
        rule.waitUntil(20_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.label_settings))).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText(text(R.string.label_settings)).performScrollTo().performClick()
        rule.onNodeWithText(Network.TESTNET.label).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Network.TESTNET, Chain.network)
        val saved = rule.activity.getSharedPreferences("xts", Context.MODE_PRIVATE).getString("network", null)
        assertEquals(Network.TESTNET.name, saved)
        assertEquals(Network.TESTNET, Chain.saved(rule.activity))
    }
}
