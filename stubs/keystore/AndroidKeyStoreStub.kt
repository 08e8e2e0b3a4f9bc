// Stand-in for the device's Android Keystore, which Robolectric does not have: a JCA provider named
// "AndroidKeyStore" with the KeyStore, the AES KeyGenerator and the AES SecretKeyFactory (KeyInfo) that
// the app calls. Keys live in this process's memory, by alias, and their KeyInfo says so: software, not
// secure hardware; like a device without StrongBox, it refuses a StrongBox-backed spec. Encryption
// itself is the JDK's AES/GCM. Installed by the start example and the tests (the host's part), so that
// the app's own sealing code runs unchanged.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("SecretKeyFactory.AES", KeyInfoFactory::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); specs.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Returns the time of the call for any stored alias, whereas Android Keystore returns the
         * date the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * Does nothing here, whereas Android Keystore throws UnsupportedOperationException because
         * it cannot be written to a stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        /**
         * Ignores the stream, whereas Android Keystore throws IllegalArgumentException when it is
         * given a non-null InputStream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("this keystore has no StrongBox")
            val gen = KeyGenerator.getInstance("AES", "SunJCE")
            // When the spec sets no size, this makes a 256-bit key, whereas Android Keystore's AES
            // generator defaults to 128 bits.
            gen.init(if (s.keySize > 0) s.keySize else 256)
            return gen.generateKey().also { keys[s.keystoreAlias] = it; specs[s.keystoreAlias] = s }
        }
    }

    /** Describes a key of this store as a [KeyInfo], from the spec it was made with. */
    class KeyInfoFactory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>?): KeySpec {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo")
            val alias = keys.entries.firstOrNull { it.value === key }?.key ?: throw InvalidKeySpecException("not a key of this store")
            val s = specs.getValue(alias)
            // The bit size comes from the key's encoded bytes, which these JDK keys expose; a real
            // Android Keystore key returns null from getEncoded because its material never leaves
            // the keystore.
            return KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8,
                s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd, s.purposes,
                s.encryptionPaddings, s.signaturePaddings, if (s.isDigestsSpecified) s.digests else null, s.blockModes,
                s.isUserAuthenticationRequired, s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType,
                false, s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
                s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_SOFTWARE,
                KeyProperties.UNRESTRICTED_USAGE_COUNT)
        }
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw InvalidKeySpecException("keys are made by the KeyGenerator")
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw InvalidKeyException("keys are made by the KeyGenerator")
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
        private val specs = ConcurrentHashMap<String, KeyGenParameterSpec>()

        /** Registers the provider once per process. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
