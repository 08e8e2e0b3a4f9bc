/*
 * Keeps a wallet's password encrypted under a per-wallet AndroidKeyStore AES-GCM key that needs
 * user authentication, and decrypts it behind a BiometricPrompt. enable creates a fresh key,
 * prompts, and writes a length-prefixed IV plus ciphertext to VaultFiles as "bio-<id>". unlock
 * rebuilds the cipher from that stored IV, prompts, and returns the decrypted string. disable and
 * tidy remove blobs, keys and the separate "biofirst-<id>" auto-ask setting. FingerButton exposes
 * unlocking in Compose, and it may prompt once automatically.
 */
package wallet.app

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import xts.vault.VaultFiles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Biometric unlock.
 *
 * The password is encrypted with a hardware-backed Keystore AES key that can
 * only be used after user authentication. The password itself never sits on
 * disk in the clear, and there's no plaintext shortcut — the GCM tag fails
 * without the key.
 */
class Bio(private val files: VaultFiles) {
    /**
     * The AndroidKeyStore is loaded with null because it takes no stream or password.
     */
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun alias(id: String) = "xts-bio-$id"
    private fun file(id: String) = "bio-$id"

    /**
     * "On" means only that the blob file exists. The key itself is not checked here.
     */
    fun isOn(id: String) = files.read(file(id)) != null

    // ---- "Ask for fingerprint first" setting ---------------------------------
    // Only applies when this wallet has a fingerprint enabled; on unless it was
    // explicitly turned off ("0").
    private fun firstFile(id: String) = "biofirst-$id"
    /**
     * A missing setting file or "1" both mean true, so only "0" turns the setting off. It counts
     * only while isOn is true.
     */
    fun fingerFirst(id: String) =
        isOn(id) && files.read(firstFile(id))?.decodeToString() != "0"
    fun setFingerFirst(id: String, on: Boolean) =
        files.write(firstFile(id), if (on) "1".encodeToByteArray() else "0".encodeToByteArray())

    private fun newKey(id: String): SecretKey {
        // Removing any previous key gives each enable a fresh key. Errors here are swallowed.
        try { ks.deleteEntry(alias(id)) } catch (_: Exception) {}
        // This builds a 256-bit GCM key that needs authentication and is invalidated by new
        // biometric enrollment. On API 30+, a timeout of 0 requires authentication for every
        // cipher use, by strong biometric or device credential.
        val spec = KeyGenParameterSpec.Builder(alias(id),
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply { if (Build.VERSION.SDK_INT >= 30) setUserAuthenticationParameters(0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL) }
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }.generateKey()
    }

    private fun prompt(act: FragmentActivity, title: String, cipher: Cipher,
                       onFail: (String?) -> Unit, use: (Cipher) -> Unit) {
        // Callbacks run on the main thread. A success without a cipher counts as a failure, and
        // any exception from use is reported with its message.
        val prompt = BiometricPrompt(act, ContextCompat.getMainExecutor(act),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    val c = r.cryptoObject?.cipher
                    if (c == null) onFail(tr(R.string.bio_the_fingerprint_check_didn_t_unlock))
                    else try { use(c) } catch (e: Exception) { onFail(tr(R.string.bio_fingerprint_didn_t_work_x, e.message)) }
                }
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    // User cancel and the "type it instead" button report null, unlike real
                    // errors, which pass their message.
                    onFail(if (code == BiometricPrompt.ERROR_USER_CANCELED ||
                        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) null else msg.toString())
                }
            })
        // Only BIOMETRIC_STRONG is allowed, and the prompt is bound to the cipher, so a success
        // authorises exactly that cipher.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(title)
            .setNegativeButtonText(tr(R.string.bio_type_it_instead))
            .setAllowedAuthenticators(BIOMETRIC_STRONG).build(),
            BiometricPrompt.CryptoObject(cipher))
    }

    /** Encrypt the just-unlocked [secret] under biometrics for this wallet. */
    fun enable(activity: FragmentActivity, id: String, walletName: String, secret: String,
               onDone: () -> Unit, onFail: (String?) -> Unit) {
        // The old blob is deleted first, so a failed or cancelled enable leaves isOn false.
        files.delete(file(id))
        val cipher = try {
            // In encrypt mode the cipher generates its own IV, which is read back after
            // encryption.
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, newKey(id)) }
        } catch (e: Exception) { onFail(tr(R.string.bio_this_device_can_t_keep_a, e.message)); return }
        prompt(activity, tr(R.string.bio_use_fingerprint_for_x, walletName), cipher, onFail) { c ->
            val blob = c.doFinal(secret.encodeToByteArray())
            // The layout is one byte for the IV length, then the IV, then ciphertext with the tag.
            // A 12-byte IV and a 10-byte secret give 1+12+26 = 39 bytes.
            files.write(file(id), byteArrayOf(c.iv.size.toByte()) + c.iv + blob)
            onDone()
        }
    }

    /** Recover the password (as a UTF-8 string — the same shape it's stored in) after biometrics. */
    fun unlock(activity: FragmentActivity, id: String, walletName: String,
               onSecret: (String) -> Unit, onFail: (String?) -> Unit) {
        val blob = files.read(file(id)) ?: return onFail(tr(R.string.bio_fingerprint_isn_t_on_for_this))
        // The header byte gives the IV length for slicing.
        val ivLen = blob[0].toInt()
        val cipher = try {
            // A missing key takes the same path as an invalidated one.
            val key = ks.getKey(alias(id), null) as? SecretKey
                ?: throw KeyPermanentlyInvalidatedException()
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The IV is read from offset 1 with length ivLen, using a 128-bit tag.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 1, ivLen))
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // disable wipes the blob, the setting and the key, so isOn is false afterwards.
            disable(id); return onFail(tr(R.string.bio_the_fingerprints_on_this_device_changed))
        } catch (e: Exception) { return onFail(tr(R.string.bio_fingerprint_isn_t_available_x, e.message)) }
        prompt(activity, tr(R.string.bio_approve_with_fingerprint), cipher, onFail) { c ->
            val plain = c.doFinal(blob, 1 + ivLen, blob.size - 1 - ivLen)
            // The plaintext bytes are zeroed once the string has been handed over.
            onSecret(plain.decodeToString()); plain.fill(0)
        }
    }

    fun disable(id: String) {
        files.delete(file(id)); files.delete(firstFile(id))
        try { ks.deleteEntry(alias(id)) } catch (_: Exception) {}
    }

    /** Remove biometric blobs + keys for wallets that no longer exist. */
    fun tidy(walletIds: Set<String>) {
        // "biofirst-" does not start with "bio-", so the two checks never match the same name.
        // Stale "bio-" entries go through disable, which also deletes the key.
        files.list().forEach { name ->
            if (name.startsWith("bio-") && name.removePrefix("bio-") !in walletIds) disable(name.removePrefix("bio-"))
            if (name.startsWith("biofirst-") && name.removePrefix("biofirst-") !in walletIds) files.delete(name)
        }
    }
}

/**
 * Nothing renders unless biometrics are on and fingerprintAvailable agrees. The LaunchedEffect is
 * keyed on walletId, so any auto-prompt fires once per wallet while composed, and the button
 * always allows a manual unlock.
 */
@Composable
fun FingerButton(
    walletId: String,
    walletName: String,
    onSecret: (String) -> Unit,
    onProblem: (String?) -> Unit,
) {
    // The hosting context must be a FragmentActivity, since BiometricPrompt is constructed with
    // it.
    val activity = LocalContext.current as FragmentActivity
    if (!Fingers.store.isOn(walletId)) return
    if (!fingerprintAvailable(activity)) return
    LaunchedEffect(walletId) {
        if (Fingers.store.fingerFirst(walletId) && Fingers.mayAutoAsk(walletId)) {
            Fingers.store.unlock(activity, walletId, walletName, onSecret, onProblem)
        }
    }
    Secondary(tr(R.string.bio_use_fingerprint)) {
        Fingers.store.unlock(activity, walletId, walletName, onSecret, onProblem)
    }
}
