// Start example: Robolectric is the host here. It does the host's part only: installs the keystore
// stand-in, starts the node, faucet and HTTP stand-ins and points the app at them (devnet), launches
// MainActivity and prints the text that the first screen shows.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.app.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    init { Host.prepare() }
    private val node = Host.standIns()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }

    @After
    fun stop() = node.stop()
}
