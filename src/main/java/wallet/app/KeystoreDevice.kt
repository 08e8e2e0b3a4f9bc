/*
 * Encrypts and decrypts byte blobs under per-alias AES keys held in the Android Keystore, serving
 * as a DeviceLayer. seal creates the alias key on first use, encrypts with AES-GCM and prefixes
 * the output with the IV length and IV. open only looks up an existing key, reads that prefix back
 * and decrypts. Key creation tries StrongBox first when the device reports it, and retries without
 * it if StrongBox is unavailable. After destroy removes a key, blobs sealed under that alias fail
 * to open with DeviceLayerError.
 */
package wallet.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import xts.vault.DeviceLayer
import xts.vault.DeviceLayerError

/**
 * Android Keystore implementation of [DeviceLayer] using an AES-256-GCM key,
 * StrongBox-backed where the device supports it.
 * Ciphertext layout: [1B ivLen | iv | GCM ct+tag].
 */
class KeystoreDevice(private val context: Context) : DeviceLayer {
  /**
   * The Android keystore must be loaded, with a null parameter, before it can be queried.
   */
  private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun key(alias: String, create: Boolean): SecretKey? {
    (ks.getKey(alias, null) as? SecretKey)?.let { return it }
    // open passes create=false, so a missing key yields null instead of a new key that could never
    // decrypt earlier blobs.
    if (!create) return null
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    // Prefer StrongBox when the device has one; on a StrongBox-related failure,
    // generate the key again without StrongBox.
    val preferStrongBox =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    try {
      gen.init(keySpec(alias, preferStrongBox))
      return gen.generateKey()
    } catch (e: Exception) {
      // The retry happens only on a StrongBoxUnavailableException, thrown directly or as the
      // cause; every other failure propagates.
      if (preferStrongBox &&
        (
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && e is StrongBoxUnavailableException) ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && e.cause is StrongBoxUnavailableException)
        )
      ) {
        gen.init(keySpec(alias, strongBox = false))
        return gen.generateKey()
      }
      throw e
    }
  }

  private fun keySpec(alias: String, strongBox: Boolean): KeyGenParameterSpec {
    val b =
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
    // StrongBox: tolerate pre-P (flag unavailable), honor strongBox flag only on P+.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      b.setIsStrongBoxBacked(true)
    }
    return b.build()
  }

  override fun seal(alias: String, plain: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(alias, create = true))
    val ct = cipher.doFinal(plain)
    // No IV was supplied, so the provider chose one during init; it must be stored for decryption.
    val iv = cipher.iv
    // [1B ivLen | iv | ct+tag]
    return byteArrayOf(iv.size.toByte()) + iv + ct
  }

  override fun open(alias: String, blob: ByteArray): ByteArray {
    try {
      val key = key(alias, create = false) ?: throw DeviceLayerError(tr(R.string.platform_no_device_key_x, alias))
      // The first byte is the IV length written by seal; with a 12-byte IV, the ciphertext and tag
      // begin at offset 13.
      val ivLen = blob[0].toInt()
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(
        Cipher.DECRYPT_MODE, key,
        GCMParameterSpec(128, blob, 1, ivLen),
      )
      return cipher.doFinal(blob, 1 + ivLen, blob.size - 1 - ivLen)
    } catch (e: DeviceLayerError) {
      throw e
    } catch (e: Exception) {
      throw DeviceLayerError(tr(R.string.platform_could_not_open_x_on_this, alias), e)
    }
  }

  override fun destroy(alias: String) {
    if (ks.containsAlias(alias)) ks.deleteEntry(alias)
  }
}
