/*
 * Runs Vault under Robolectric with the app's file, keystore and clock implementations. Each call
 * to vault() builds a new Vault on the same context, so the second instance can only see what the
 * first one stored.
 */
package xts.vault

import androidx.test.core.app.ApplicationProvider
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.app.AndroidClocks
import wallet.app.DirFiles
import wallet.app.KeystoreDevice

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    /**
     * Called in the constructor, before any Vault is built.
     */
    init { Host.prepare() }

    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private fun vault() = Vault(DirFiles(ctx), KeystoreDevice(ctx), AndroidClocks.INSTANCE)

    @Test
    fun aSavedWalletReopensWithItsPasswordOnly() {
        val secret = WalletSecret.generate(SecretKind.WORDS_24)
        val address = secret.address()
        val saved = vault().add(secret, "Savings", "correct horse")
        val again = vault()
        // Only the wallet's name is compared here.
        assertEquals(listOf("Savings"), again.wallets().map { it.name })
        // Opening with the right password must give back a secret with the original address.
        assertEquals(address, again.open(saved.id, "correct horse").address())
        assertThrows(WrongPassword::class.java) { again.open(saved.id, "wrong horse") }
        // The same words are rebuilt under a different name, so the duplicate is caught by the
        // secret and not by the name.
        assertThrows(Vault.AlreadyAdded::class.java) { again.add(WalletSecret.fromWords(secret.parts()), "Twice", "correct horse") }
    }

    @Test
    fun weakPinsAndPasswordsAreRefused() {
        val secret = WalletSecret.generate(SecretKind.WORDS_12)
        // A five-character password is refused.
        assertThrows(Vault.WeakPassword::class.java) { vault().add(secret, "A", "short") }
        // With pin = true, a run of consecutive digits is refused.
        assertThrows(Vault.WeakPassword::class.java) { vault().add(secret, "A", "123456", pin = true) }
        // With pin = true, one digit repeated is refused too.
        assertThrows(Vault.WeakPassword::class.java) { vault().add(secret, "A", "111111", pin = true) }
    }
}
