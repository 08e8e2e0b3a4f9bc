/*
 * Runs on-device self-tests and builds a report from them. The tests are known-answer checks of
 * the wallet's key derivation and signing, a round trip through an AES key in the Android
 * keystore, a timed 100 MB encrypted write and read through FileCrypt, and Argon2id timings. Each
 * probe catches its own throwables and returns a small result object with timings and an error
 * string, so one failing probe does not stop the others. report then folds the Line list, the
 * Argon results and the Keystore result into one JSON object, together with deviceJson, and send
 * passes that object on to sendDiagnostics.
 */
package wallet.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import com.ionspin.kotlin.crypto.pwhash.PasswordHash
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_argon2id_ALG_ARGON2ID13
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyStore
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import alneza.Xrpl
import xts.keys.Bip32
import xts.keys.Bip39
import xts.keys.FamilySeed
import xts.keys.SecpSigner
import xts.keys.SecretNumbers
import xts.vault.FileCrypt
import xts.app.sendDiagnostics

/**
 * Checks that the signing code, the hardware keystore, the vault's file encryption and Argon2
 * work on this device, and builds a report of the results.
 */
object DeviceCheck {

    /**
     * Holds twelve words. The trailing space inside the concatenation keeps the last word of the
     * first part separate from the first word of the second, so split(" ") yields single words.
     */
    private const val ABOUT = "abandon abandon abandon abandon abandon abandon abandon abandon " +
        "abandon abandon abandon about"
    /**
     * Holds twenty-four words, split the same way as ABOUT, so it depends on the same trailing
     * space between the two string parts.
     */
    private const val LONG24 = "void come effort suffer camp survey warrior heavy shoot primary " +
        "clutch crush open amazing screen patrol group space point ten exist slush involve unfold"

    /**
     * The convention used by every vector is that null means pass. On a mismatch only the produced
     * value goes into the detail text, not the expected one.
     */
    private fun expect(got: String, want: String): String? =
        if (got == want) null else "got $got"

    /**
     * Reads two hex digits per byte, and the size rounds down. For example "0A1" gives one byte,
     * 10, and the dangling digit is ignored. A non-hex pair throws NumberFormatException, which
     * check turns into a failed Line.
     */
    private fun hexToBytes(hex: String): UByteArray =
        UByteArray(hex.length / 2) { index ->
            hex.substring(2 * index, 2 * index + 2).toInt(16).toUByte()
        }

    // ---- Your signing code: one worked example per kind of wallet you can make ----

    class Line(val name: String, val ok: Boolean, val detail: String)

    /**
     * Runs one test and times it with the monotonic clock. The detail holds the elapsed
     * milliseconds on a pass and the mismatch text on a fail. Any Throwable, Errors included,
     * becomes a failed Line whose detail is the class name and message.
     */
    private fun check(name: String, run: () -> String?): Line {
        val start = SystemClock.elapsedRealtime()
        return try {
            val mismatch = run()
            val ms = SystemClock.elapsedRealtime() - start
            Line(name, mismatch == null, if (mismatch == null) "$ms ms" else mismatch)
        } catch (th: Throwable) {
            Line(name, ok = false, "${th::class.simpleName}: ${th.message}")
        }
    }

    /**
     * Each local function wraps one known-answer case in check. The listOf arguments are evaluated
     * in order, so the tests run one after another in the listed order, and each one builds its
     * own inputs from scratch.
     */
    fun vectors(): List<Line> {
        fun secretNumbersToAddress() = check("Secret Numbers to address (XRPL Labs case)") {
            val pair = SecretNumbers.keyPair(SecretNumbers.parse(
                "084677 005323 580272 282388 626800 105300 560913 071783"))
            expect(pair.address, "rfqJsRLLmr7wdWnEzW1mP6AVaPSdzmso9Z")
        }

        // Sixteen bytes of entropy are turned into eight six-digit rows, and the rows are compared
        // as a single space-joined string.
        fun secretNumbersFromEntropy() = check("Entropy to Secret Numbers rows") {
            val words = SecretNumbers.fromEntropy(hexToBytes("0123456789ABCDEF0123456789ABCDEF"))
            expect(words.joinToString(" "),
                "002913 177673 352434 527196 002910 177672 352435 527190")
        }

        // This test passes only when decoding fails. runCatching treats an exception from parse or
        // from toEntropy alike as a rejection.
        fun wrongCheckDigit() = check("Wrong check digit is rejected") {
            // Row 2 with its check digit changed. It must not decode.
            val rejected = runCatching {
                SecretNumbers.toEntropy(SecretNumbers.parse(
                    "084677 005324 580272 282388 626800 105300 560913 071783"))
            }.isFailure
            if (rejected) null else tr(R.string.devicecheck_accepted_a_bad_row)
        }

        fun familySeed() = check("Family seed (genesis account)") {
            // Decodes the family seed, then derives a secp256k1 pair from its entropy. The address
            // is compared, not the key.
            val pair = FamilySeed.secp256k1(FamilySeed.decode("snoPBrXtMeMyMHUVTgbuqAfg1SUTb").entropy)
            expect(pair.address, "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh")
        }

        fun bip39Seed12() = check("12 words to seed (Trezor vector)") {
            // The seed bytes are hex-encoded and lowercased before comparing, because the expected
            // string is lowercase.
            val got = Xrpl.hex(Bip39.seed(ABOUT.split(" "), "TREZOR")).lowercase()
            expect(got, "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531" +
                "f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04")
        }

        fun bip39Seed24() = check("24 words to seed (Trezor vector)") {
            val got = Xrpl.hex(Bip39.seed(LONG24.split(" "), "TREZOR")).lowercase()
            expect(got, "01f5bced59dec48e362f2c45b5de68b9fd6c92c6634f44d6d40aab69056506f0" +
                "e35524a518034ddc1192e1dacd32c1ed3eaa3c3b131c88ed8e7e54c49a5d0998")
        }

        fun bip32Word12() = check("12 words to XRP address, account 0") {
            // Uses the default account index, which is compared against the explicit account = 1
            // case below.
            expect(Bip32.xrpKeyPair(ABOUT.split(" ")).address, "rHsMGQEkVNJmpGWs8XUBoTBiAAbwxZN5v3")
        }

        fun bip32Account1() = check("12 words to XRP address, account 1") {
            expect(Bip32.xrpKeyPair(ABOUT.split(" "), account = 1).address, "rNAB7uPziNwZAkdzyeo6xRA9pKTsJxZ6td")
        }

        fun paymentSignature() = check("Sign a payment (secp256k1, matches xrpl-py)") {
            val pair = SecretNumbers.keyPair(SecretNumbers.parse(
                "084677 005323 580272 282388 626800 105300 560913 071783"))
            // Signs a fixed payment from the Secret Numbers account to a fixed destination. The
            // check is on the resulting transaction hash, so any change in field encoding, field
            // order or signing changes the outcome.
            val tx = SecpSigner.sign(listOf(
                Xrpl.Field.TransactionType to Xrpl.Value.U16(0),
                Xrpl.Field.Flags to Xrpl.Value.U32(0),
                Xrpl.Field.Sequence to Xrpl.Value.U32(7),
                Xrpl.Field.LastLedgerSequence to Xrpl.Value.U32(99000000),
                Xrpl.Field.Amount to Xrpl.Value.Drops(25000000),
                Xrpl.Field.Fee to Xrpl.Value.Drops(12),
                Xrpl.Field.Account to Xrpl.Value.Account(Xrpl.decodeAddress(pair.address)),
                Xrpl.Field.Destination to Xrpl.Value.Account(Xrpl.decodeAddress("rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh")),
            ), pair)
            expect(tx.hashHex, "A40860A8A7EE355E51B8086641DC827A690D42A1DCD1A0B3B8FC755236674E80")
        }

        return listOf(
            secretNumbersToAddress(),
            secretNumbersFromEntropy(),
            wrongCheckDigit(),
            familySeed(),
            bip39Seed12(),
            bip39Seed24(),
            bip32Word12(),
            bip32Account1(),
            paymentSignature(),
        )
    }

    // ---- The hardware keystore ----

    class Keystore(
        val strongbox: Boolean,
        val hardware: Boolean,
        val createMs: Long,
        val encryptMs: Long,
        val decryptMs: Long,
        val error: String?,
    )

    private const val KEY_ALIAS = "xts-device-check"

    /**
     * Builds the spec for a 256-bit AES-GCM key that can both encrypt and decrypt. GCM supplies
     * its own authentication, so no padding is set.
     */
    private fun keystoreSpec(alias: String, strongBox: Boolean): KeyGenParameterSpec {
        val spec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        // setIsStrongBoxBacked exists only from API 28, so on older devices the flag is ignored
        // and an ordinary keystore key is requested.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spec.setIsStrongBoxBacked(true)
        }
        return spec.build()
    }

    /**
     * Make a key in the hardware keystore, use it, report, then delete what we made.
     */
    @SuppressLint("InlinedApi")
    // The InlinedApi belongs to the newer KeyProperties constants, and each use sits behind a
    // version check.
    fun keystore(): Keystore {
        // load(null) must be called before an AndroidKeyStore instance can be queried or changed.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return try {
            // Removes a key left behind by an earlier run so that the generator creates a new one
            // under the same alias.
            if (store.containsAlias(KEY_ALIAS)) store.deleteEntry(KEY_ALIAS)
            var createMs = SystemClock.elapsedRealtime()
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            var key: SecretKey? = null
            // Tries StrongBox first. StrongBoxUnavailableException leaves key null and the flag
            // false, while any other exception falls through to the outer catch.
            val inStrongBox = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    generator.init(keystoreSpec(KEY_ALIAS, strongBox = true))
                    key = generator.generateKey()
                    true
                } catch (ignored: StrongBoxUnavailableException) {
                    false
                }
            } else {
                false
            }
            // This is the fallback to an ordinary keystore key, used when StrongBox was
            // unavailable or the API level is below 28.
            if (key == null) {
                generator.init(keystoreSpec(KEY_ALIAS, strongBox = false))
                key = generator.generateKey()
            }
            // The timing covers both attempts, so on a device that rejects StrongBox it includes
            // the failed first try.
            createMs = SystemClock.elapsedRealtime() - createMs

            // By this point key is non-null, because one of the two branches has generated it or
            // thrown. KeyInfo is read through the factory to learn where the key lives.
            val info = SecretKeyFactory.getInstance(key!!.algorithm, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            // securityLevel exists from API 31. Older versions only offer the deprecated boolean
            // flag.
            val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            } else {
                @Suppress("DEPRECATION")
                info.isInsideSecureHardware
            }

            // A fixed 32-byte plaintext, bytes 0 through 31, so the decrypted result can be
            // compared byte for byte.
            val data = ByteArray(32) { it.toByte() }
            var start = SystemClock.elapsedRealtime()
            val enc = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher chooses one. That IV is read back from enc.iv for
            // decryption, together with a 128-bit tag length.
            enc.init(Cipher.ENCRYPT_MODE, key)
            val ct = enc.doFinal(data)
            val encryptMs = SystemClock.elapsedRealtime() - start

            start = SystemClock.elapsedRealtime()
            val dec = Cipher.getInstance("AES/GCM/NoPadding")
            dec.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, enc.iv))
            val back = dec.doFinal(ct)
            val decryptMs = SystemClock.elapsedRealtime() - start

            // error is null only when the round trip returned the original 32 bytes.
            Keystore(inStrongBox, hardware, createMs, encryptMs, decryptMs,
                if (back.contentEquals(data)) null else tr(R.string.devicecheck_decrypted_data_did_not_match))
        } catch (th: Throwable) {
            // On any failure the flags are false and all timings are 0, with the exception text as
            // the error.
            Keystore(false, false, 0, 0, 0, "${th::class.simpleName}: ${th.message}")
        } finally {
            // The alias is deleted on every path. runCatching keeps a failing delete from
            // replacing the result that was already computed.
            runCatching { store.deleteEntry(KEY_ALIAS) }
        }
    }

    /**
     * The vault encrypts as it writes and decrypts as it reads, so we time that streaming:
     * 100 MB written to the app's no-backup folder, read back and compared. Three numbers: how
     * long writing took, how long reading took, and how long the cipher alone would take for the
     * same amount, scaled from a 20 MB run in memory.
     */
    class VaultSpeed(
        val writeMs: Long?,
        val readMs: Long?,
        val cryptoMs: Long?,
        val error: String?,
    )

    /**
     * Returns null timings with an error instead of throwing. progress receives localized
     * percentage text during the write and during the read.
     */
    fun vaultSpeed(ctx: Context, progress: (String) -> Unit): VaultSpeed {
        val probe = File(ctx.noBackupFilesDir, "vault-speed.bin")
        val sizeMb = 100L
        val size = sizeMb * 1024 * 1024
        try {
            // Needs at least 150 MB free: the 100 MB probe file plus 50 MB headroom.
            if (ctx.noBackupFilesDir.usableSpace < 50L * 1024 * 1024 + size) {
                return VaultSpeed(null, null, null, tr(R.string.devicecheck_vault_not_enough_space))
            }
            val key = FileCrypt.newKey()
            val block = ByteArray(1024 * 1024)
            // The fixed seed 7 makes the 1 MB pattern the same on every run. The read phase
            // compares against this pattern.
            Random(7).nextBytes(block)

            // The cipher alone, on 20 MB that never touch the disk.
            var remaining = 20L * 1024 * 1024
            val timeCipher = SystemClock.elapsedRealtime()
            // In the source lambda, returning -1 signals the end of input, and the sink discards
            // the output, so only cipher work is timed.
            FileCrypt.encrypt(key,
                { buf ->
                    if (remaining <= 0) {
                        -1
                    } else {
                        val n = minOf(buf.size.toLong(), remaining).toInt()
                        block.copyInto(buf, 0, 0, n)
                        remaining -= n
                        n
                    }
                },
                { })
            // Scales the 20 MB time to 100 MB. For example, 400 ms becomes 400 × 100 / 20 = 2000
            // ms.
            val cryptoMs = (SystemClock.elapsedRealtime() - timeCipher) * sizeMb / 20

            // Resets the shared counter that the source lambda counts down.
            remaining = size
            val timeOut = SystemClock.elapsedRealtime()
            BufferedOutputStream(FileOutputStream(probe), 1024 * 1024).use { out ->
                FileCrypt.encrypt(key,
                    { buf ->
                        if (remaining <= 0) {
                            -1
                        } else {
                            val n = minOf(buf.size.toLong(), remaining).toInt()
                            block.copyInto(buf, 0, 0, n)
                            remaining -= n
                            n
                        }
                    },
                    { out.write(it) }) { done ->
                    progress(tr(R.string.devicecheck_vault_writing_x, done * 100 / size))
                }
                // Pushes out the buffered output before the stream closes, so that the sync below
                // covers every byte.
                out.flush()
            }
            // Without this the timing would stop before the operating system has put the bytes
            // on the disk, and show a faster number.
            FileOutputStream(probe, true).use { it.fd.sync() }
            // writeMs covers encrypting, writing and syncing.
            val writeMs = SystemClock.elapsedRealtime() - timeOut

            var read = 0L
            var matched = true
            val timeIn = SystemClock.elapsedRealtime()
            // input.read returns -1 at end of file, which FileCrypt.decrypt's source takes as the
            // end of input.
            BufferedInputStream(FileInputStream(probe), 1024 * 1024).use { input ->
                FileCrypt.decrypt(key,
                    { buf -> input.read(buf) },
                    { chunk ->
                        for (i in chunk.indices) {
                            // The check expects the plaintext to be the pattern repeated from
                            // offset 0. read carries the position across chunks. break leaves only
                            // this chunk's loop, and matched stays false.
                            if (chunk[i] != block[((read + i) % block.size).toInt()]) { matched = false; break }
                        }
                        read += chunk.size
                    }) { done ->
                    progress(tr(R.string.devicecheck_vault_reading_x, done * 100 / size))
                }
            }
            val readMs = SystemClock.elapsedRealtime() - timeIn

            // Also fails when the byte count differs, which catches truncated or extra output even
            // if every byte seen matched.
            val error = if (matched && read == size) null else tr(R.string.devicecheck_vault_came_back_different)
            return VaultSpeed(writeMs, readMs, cryptoMs, error)
        } catch (th: Throwable) {
            return VaultSpeed(null, null, null, "${th::class.simpleName}: ${th.message}")
        } finally {
            // The probe file is removed on every path, including the early return for low space.
            probe.delete()
        }
    }

    /**
     * Time Argon2id with the given memory in megabytes and number of passes.
     */
    class Argon(val memMb: Int, val ops: Int, val ms: Long?, val error: String?)

    /**
     * Pairs of (memory in MB, passes), ordered from cheapest to most expensive.
     */
    val ARGON_SETTINGS = listOf(16 to 2, 32 to 2, 32 to 3, 64 to 2, 64 to 3, 128 to 3, 256 to 3)

    fun argon(memMb: Int, ops: Int): Argon {
        return try {
            // A fixed salt of bytes 0 through 15 makes every run hash the same input, so timings
            // can be compared across devices.
            val salt = UByteArray(16) { it.toUByte() }
            val start = SystemClock.elapsedRealtime()
            // Asks for a 32-byte output. Memory is passed in bytes, so for 256 MB that is
            // 268,435,456, which still fits in an Int.
            PasswordHash.pwhash(
                32,
                tr(R.string.devicecheck_correct_horse_battery_staple),
                salt,
                ops.toULong(),
                memMb * 1024 * 1024,
                crypto_pwhash_argon2id_ALG_ARGON2ID13,
            )
            // ms is set only on success, and error only on failure.
            Argon(memMb, ops, SystemClock.elapsedRealtime() - start, null)
        } catch (th: Throwable) {
            Argon(memMb, ops, null, "${th::class.simpleName}: ${th.message}")
        }
    }

    // ---- The report ----

    fun deviceJson(): JSONObject = JSONObject()
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("abis", Build.SUPPORTED_ABIS.joinToString(", "))

    /**
     * Of the vectors, only the counts and the failures are in it.
     */
    fun report(vectors: List<Line>, argon: List<Argon>, keystore: Keystore?): JSONObject {
        // Only the failed Lines keep their text, as "name: detail". Passing vectors show up only
        // in the count.
        val failures = vectors.filter { !it.ok }
        return JSONObject()
            .put("app_version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            .put("device", deviceJson())
            .put("vectors", JSONObject()
                .put("passed", vectors.size - failures.size)
                .put("failed", failures.size)
                .put("failures", JSONArray(failures.map { "${it.name}: ${it.detail}" })))
            .put("keystore", keystore?.let {
                // A null keystore result becomes an empty object. error is added only when
                // present, because JSONObject.put returns the same object either way.
                JSONObject()
                    .put("strongbox", it.strongbox)
                    .put("hardware", it.hardware)
                    .put("create_ms", it.createMs).put("encrypt_ms", it.encryptMs).put("decrypt_ms", it.decryptMs)
                    .let { o -> it.error?.let { e -> o.put("error", e) } ?: o }
            } ?: JSONObject())
            .put("argon2", JSONArray(argon.map {
                // ms and error are added only when non-null, so each entry carries one or the
                // other next to its settings.
                JSONObject().put("mem_mb", it.memMb).put("ops", it.ops)
                    .let { o -> it.ms?.let { ms -> o.put("ms", ms) } ?: o }
                    .let { o -> it.error?.let { e -> o.put("error", e) } ?: o }
            }))
    }

    /**
     * Sends the report to the diagnostics receiver; null when it was received, else what went wrong.
     */
    suspend fun send(report: JSONObject): String? =
        runCatching { sendDiagnostics(report.toString(2)) }.exceptionOrNull()?.let { it.message ?: it.toString() }
}
