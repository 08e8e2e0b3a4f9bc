/*
 * Encrypts bytes under a password. Seal derives a 32-byte Argon2id key from a fresh salt, encrypts
 * with XChaCha20-Poly1305 and returns a JSON envelope of hex fields. Open rebuilds the key from
 * the stored salt and cost, and needs the same aad that seal was given. Each derived key is zeroed
 * after use.
 */
package xts.vault

import com.ionspin.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.ionspin.kotlin.crypto.pwhash.PasswordHash
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_argon2id_ALG_ARGON2ID13
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import alneza.Random
import alneza.SecureRandom
import xts.i18n.Words

object PasswordLayer {
    /**
     * Byte lengths; 24 is the nonce size XChaCha20 requires.
     */
    private const val SALT = 16
    private const val NONCE = 24

    fun key(password: String, salt: UByteArray, cost: KdfCost): UByteArray =
        PasswordHash.pwhash(
            32, password, salt, cost.opsLimit.toULong(), cost.memBytes,
            crypto_pwhash_argon2id_ALG_ARGON2ID13,
        )

    // Envelope: argon2id13 parameters, salt, nonce and XChaCha20-Poly1305 ciphertext, binary fields in hex.
    fun seal(
        plain: UByteArray,
        password: String,
        aad: UByteArray,
        cost: KdfCost,
        random: Random = SecureRandom,
    ): JsonObject {
        // A new salt on each seal gives a different key for the same password.
        val salt = random.bytes(SALT)
        val nonce = random.bytes(NONCE)
        val enc = key(password, salt, cost)
        val ct = try {
            AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(
                plain, aad, nonce, enc,
            )
        } finally {
            // The key is wiped even if encryption throws.
            enc.fill(0u)
        }
        return buildJsonObject {
            put("kdf", "argon2id13")
            put("ops", cost.opsLimit)
            put("mem", cost.memBytes)
            put("salt", hex(salt))
            put("nonce", hex(nonce))
            put("ct", hex(ct))
        }
    }

    /**
     * A missing ops or mem field throws at the !! before any key is derived.
     */
    fun costOf(env: JsonObject): KdfCost = KdfCost(
        opsLimit = env["ops"]!!.jsonPrimitive.long,
        memBytes = env["mem"]!!.jsonPrimitive.int,
    )

    // Any decryption failure is reported as a wrong password.
    @Throws(WrongPassword::class)
    fun open(env: JsonObject, password: String, aad: UByteArray): UByteArray {
        // This check runs outside the try, so an unknown kdf is not reported as WrongPassword.
        require(env.str("kdf") == "argon2id13") { Words.t("layers_unknown_kdf", "unknown kdf") }
        val enc = key(password, unhex(env.str("salt")), costOf(env))
        return try {
            AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                unhex(env.str("ct")), aad, unhex(env.str("nonce")), enc,
            )
        } catch (e: Exception) {
            // A tampered ciphertext, a wrong aad or bad ct or nonce hex end here too.
            throw WrongPassword()
        } finally {
            enc.fill(0u)
        }
    }
}
