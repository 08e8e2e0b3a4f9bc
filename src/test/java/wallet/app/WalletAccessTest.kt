/*
 * Drives MainActivity through wallet import, account numbers, key-type switching, passcode
 * changes, unlocking and PIN changes with removal. Each test instance writes its start state in
 * `init`, before the rule launches the activity. That state is passcode 2580 in AppLock, one
 * wallet Main under PIN `pin`, and Main's id stored as current in the xts preferences. Helpers
 * find nodes by their translated texts, and `wait`-style checks poll for up to 30 seconds.
 * `wordField` works on the view tree rather than Compose nodes, because the word field is a plain
 * EditText.
 */
package wallet.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.faucet.Faucet
import xts.vault.AppLock
import xts.vault.KdfCost
import xts.vault.SecretKind
import xts.vault.SecretQr
import xts.vault.Vault
import xts.vault.WalletSecret

/** J2, J3 and J27 in the app's activity: the app starts locked with passcode 2580 and one wallet "Main" (PIN [pin]) current. */
@RunWith(RobolectricTestRunner::class)
class WalletAccessTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val pin = "258036"

    /**
     * Initializers run in declaration order, so `ctx` and `pin` are already set here, while `node`
     * and `rule` are created after this block.
     */
    init {
        Host.prepare()
        val files = DirFiles(ctx)
        AppLock(files, KeystoreDevice(ctx), AndroidClocks.INSTANCE).setPasscode("2580")
        val main = Vault(files, KeystoreDevice(ctx), AndroidClocks.INSTANCE)
            .add(WalletSecret.fromSeed(Faucet.newWallet().second), "Main", pin, KdfCost(1, 8 * 1024 * 1024), pin = true)
        // `commit` writes synchronously, so the current wallet is stored before the activity reads
        // it.
        ctx.getSharedPreferences("xts", Context.MODE_PRIVATE).edit().putString("current", main.id).commit()
    }

    private val node = Host.standIns()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = node.stop()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun click(id: Int, vararg args: Any) = click(tr(id, *args))
    private fun type(label: Int, text: String) = rule.onNodeWithText(tr(label)).performScrollTo().performTextInput(text)
    private fun see(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks each digit as its own key, then OK.
     */
    private fun passcode(code: String) = (code.map { it.toString() } + "OK").forEach { rule.onNodeWithText(it).performClick() }
    private fun unlock() { passcode("2580"); see(tr(R.string.home_manage_wallets)) }

    /** The word field (an EditText inside Compose) as the keyboard fills it. */
    private fun wordField(text: String, done: Boolean) {
        // Collects every EditText below a view, depth first; `single()` then fails if the screen
        // holds none or more than one.
        fun View.edits(): List<EditText> = if (this is EditText) listOf(this)
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).edits() } }.orEmpty()
        rule.waitForIdle()
        val edit = rule.activity.window.decorView.edits().single()
        // The text is set on the UI thread, as a keyboard would fill it.
        rule.runOnUiThread { edit.setText(text) }
        rule.waitForIdle()
        // Done is only sent for phrases, once per word. A seed is typed in one go without it.
        if (done) { rule.runOnUiThread { edit.onEditorAction(EditorInfo.IME_ACTION_DONE) }; rule.waitForIdle() }
    }

    /** Imports [parts]; with [account] (number to address) the phrase's account number is set and its address awaited. */
    private fun import(name: String, kind: Int, parts: List<String>, secp256k1: Boolean, account: Pair<String, String>? = null) {
        click(R.string.addwallet_import_a_wallet)
        type(R.string.addwallet_wallet_name_e_g_savings_trading, name)
        click(R.string.label_next)
        click(kind)
        click(R.string.addwallet_type_it_in)
        // A list of more than one part is a phrase, so each word is ended with Done.
        parts.forEach { wordField(it, parts.size > 1) }
        click("Continue")
        if (secp256k1) click(R.string.addwallet_use_this_one)
        account?.let { (number, address) ->
            rule.onNodeWithText(tr(R.string.addwallet_account_number)).performScrollTo().performTextReplacement(number)
            click(R.string.addwallet_show_this_account)
            see(address)
        }
        click(R.string.addwallet_this_is_my_wallet)
        type(R.string.ui_6_8_digit_pin, "147036")
        type(R.string.ui_type_the_same_pin_again, "147036")
        click(R.string.addwallet_save_wallet)
        see(name)
    }

    @Test
    fun importedSeedAndPhraseAreSavedWithTheirAddresses() {
        // Twelve words: eleven "abandon" and then "about".
        val phrase = List(11) { "abandon" } + "about"
        unlock()
        import("Genesis", R.string.label_seed, listOf("snnDTrDjDuIcGAXJKafvmFyz3IPKw"), secp256k1 = true)
        import("Words", R.string.addwallet_12_word_phrase, phrase, secp256k1 = false)
        val saved = rule.activity.vault.wallets().associate { it.name to it.address }
        assertEquals("rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh", saved["Genesis"])
        assertEquals("rHsMGQEkVNJmpGWs8XUBoTBiAAbwxZN5v3", saved["Words"])
        // Parsing the same phrase as a QR secret gives the address the import saved.
        assertEquals(saved["Words"], (SecretQr.parse(phrase.joinToString(" ")) as SecretQr.Result.Found).secret.address())
    }

    @Test
    fun phraseAtAccountNumberOneShowsTheAddressItIsSavedWith() {
        val phrase = List(11) { "abandon" } + "about"
        // The address the phrase gives at account number 1, which the import must show and then
        // save.
        val second = WalletSecret.fromWords(phrase, 1).address()
        unlock()
        import("Second", R.string.addwallet_12_word_phrase, phrase, secp256k1 = false, account = "1" to second)
        assertEquals(second, rule.activity.vault.wallets().single { it.name == "Second" }.address)
    }

    @Test
    fun switchedKeyTypeFollowsTheWalletUnderItsNewId() {
        // Added straight to the activity's vault before unlocking, so it appears among the
        // wallets.
        val genesis = rule.activity.vault.add(WalletSecret.fromSeed("snnDTrDjDuIcGAXJKafvmFyz3IPKw"), "Genesis", pin, KdfCost(1, 8 * 1024 * 1024), pin = true)
        unlock()
        // Opening Genesis makes it the current wallet, so the last check can see the stored id
        // follow the switch.
        click("Genesis")
        rule.onNodeWithContentDescription(tr(R.string.label_back)).performClick()
        click(R.string.home_manage_wallets)
        click(R.string.wallet_key_type_x, genesis.kind.label)
        type(R.string.wallet_current_pin, pin)
        click(R.string.wallet_switch_to_x, "secp256k1")
        // After switching, the key type reads as FAMILY_SEED's label, and the address stays the
        // one the seed gives under secp256k1.
        see(tr(R.string.wallet_key_type_x, SecretKind.FAMILY_SEED.label))
        val moved = rule.activity.vault.wallets().single { it.name == "Genesis" }
        assertEquals("rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh", moved.address)
        rule.onNodeWithContentDescription(tr(R.string.label_back)).performClick()
        click(R.string.home_manage_wallets)
        see(tr(R.string.wallet_key_type_x, SecretKind.FAMILY_SEED.label))
        // The stored current id is the moved wallet's new id.
        assertEquals(moved.id, ctx.getSharedPreferences("xts", Context.MODE_PRIVATE).getString("current", null))
    }

    @Test
    fun changingThePasscodeAsksForTheCurrentOneFirst() {
        val lock = AppLock(DirFiles(ctx), KeystoreDevice(ctx), AndroidClocks.INSTANCE)
        var done = false
        // Replaces the activity's content with the passcode screen alone; leaving it sets `done`.
        rule.runOnUiThread { rule.activity.setContent { ChangePasscodeScreen(lock) { done = true } } }
        see(tr(R.string.mainactivity_enter_your_current_passcode))
        passcode("2580")
        see(tr(R.string.lock_choose_a_passcode_of_4_to))
        // The new passcode is entered twice: once to choose it and once to confirm it.
        passcode("3691")
        passcode("3691")
        rule.waitUntil(30_000) { done }
        // The stored lock now accepts 3691.
        assertEquals(AppLock.Result.Ok, lock.check("3691"))
    }

    @Test
    fun changePasscodesBackArrowLeavesOnASmallScreen() {
        var left = false
        rule.runOnUiThread { rule.activity.setContent { ChangePasscodeScreen(AppLock(DirFiles(ctx), KeystoreDevice(ctx), AndroidClocks.INSTANCE)) { left = true } } }
        rule.onNodeWithContentDescription(tr(R.string.label_back)).performClick()
        assertTrue(left)
    }

    @Test
    fun rightPasscodeOrFingerprintOpensHomeAndAWrongPasscodeIsRefused() {
        // A wrong code shows the plural wrong-passcode text with count 4, and home must not
        // appear.
        passcode("1470")
        see(trp(R.plurals.p_wrong_passcode, 4, 4))
        assertTrue(rule.onAllNodesWithText(tr(R.string.home_manage_wallets)).fetchSemanticsNodes().isEmpty())
        unlock()
        // Turns fingerprint on in the stored lock. The shadow then reports strong biometrics
        // available, and recreating the activity makes it read both again.
        AppLock(DirFiles(ctx), KeystoreDevice(ctx), AndroidClocks.INSTANCE).fingerprint = true
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).apply { setCanAuthenticate(true); setAuthenticatorType(BIOMETRIC_STRONG) }
        rule.activityRule.scenario.recreate()
        see(tr(R.string.lock_enter_passcode))
        // Completes the pending prompt successfully on the UI thread.
        rule.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        see(tr(R.string.home_manage_wallets))
    }

    @Test
    fun changedPinRemovesTheWalletAndTheOldOneIsRefused() {
        unlock()
        click(R.string.home_manage_wallets)
        click(R.string.wallet_pin_password_and_fingerprint)
        click(R.string.wallet_change_the_x, "PIN")
        type(R.string.ui_6_8_digit_pin, "147036")
        type(R.string.ui_type_the_same_pin_again, "147036")
        type(R.string.wallet_current_pin, pin)
        click(R.string.label_change)
        see(tr(R.string.wallet_change_the_x, "PIN"))
        rule.onNodeWithContentDescription(tr(R.string.label_back)).performClick()
        click(R.string.wallet_remove_wallet)
        // The old PIN is refused with a wrong-PIN message. The new one removes the only wallet,
        // which leaves the no-wallets screen.
        for (typed in listOf(pin, "147036")) {
            type(R.string.wallet_current_pin, typed)
            click(R.string.wallet_remove_from_this_device)
            see(if (typed == pin) tr(R.string.messages_wrong_pin) else tr(R.string.mainactivity_no_wallets_yet))
        }
        assertTrue(rule.activity.vault.wallets().isEmpty())
        assertTrue(rule.onAllNodesWithText(tr(R.string.home_manage_wallets)).fetchSemanticsNodes().isEmpty())
    }
}
