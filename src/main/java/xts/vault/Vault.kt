package xts.vault

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import alneza.Random
import alneza.SecureRandom
import xts.i18n.Words

/**
 * The encrypted wallet store.
 *
 * Persistence goes through [VaultFiles] — this object decides WHAT bytes to persist and WHEN, but
 * the storage medium is the caller's business.  Same goes for random bytes and timing; both are
 * injectable.
 */
class Vault(
    private val files: VaultFiles,
    private val device: DeviceLayer,
    private val clocks: Clocks,
    private val random: Random = SecureRandom,
) {

    /** A stored wallet and everything public about it - the address lives in clear text. */
    data class Wallet(
        val id: String,
        val name: String,
        val kind: SecretKind,
        val account: Int,
        val address: String,
        val messagingAddress: String,
        val created: Long,
        internal val fails: Int = 0,
        internal val waitFrom: Long = 0,
        internal val waitFor: Long = 0,
        /** Who sends the activation transaction of [messagingAddress] - see [MessagingPayer]. */
        val messagingPayer: MessagingPayer = MessagingPayer.defaultFor(kind),
        /** True when the password is a PIN - see [Vault.checkPin]. */
        val pin: Boolean = false,
    ) {
        /** The address that pays for messaging, or null when there is none. */
        val messagingPaidBy: String?
            get() = when (messagingPayer) {
                // A wallet with no stored messaging address gives null, not an empty string.
                MessagingPayer.SEPARATE -> messagingAddress.takeIf { it.isNotEmpty() }
                MessagingPayer.MAIN -> address
                MessagingPayer.OFF -> null
            }
    }

    class NoSuchWallet(id: String) : NoSuchElementException(Words.t("vault_no_wallet_x", "no wallet %1\$s", id))
    class AlreadyAdded(val existing: Wallet) : Exception(Words.t("vault_this_wallet_is_already_on_the", "this wallet is already on the device as \"%1\$s\"", existing.name))
    class TryLater(val untilMillis: Long) : Exception(Words.t("vault_too_many_wrong_passwords_try_again", "too many wrong passwords; try again later"))
    class WeakPassword(message: String) : IllegalArgumentException(message)

    private fun load(): List<Wallet> {
        /**
         * A missing index means no wallets, not an error.
         */
        val sealed = files.read(INDEX) ?: return emptyList()
        val json = parseObject(device.open(INDEX_ALIAS, sealed))
        /**
         * A missing required field throws here. Only "payer" and "pin" may be absent.
         */
        return json["wallets"]!!.jsonArray.map { it.jsonObject }.map {
            Wallet(
                id = it.str("id"),
                name = it.str("name"),
                kind = SecretKind.ofCode(it["kind"]!!.jsonPrimitive.int),
                account = it["account"]!!.jsonPrimitive.int,
                address = it.str("address"),
                messagingAddress = it.str("msg"),
                created = it["created"]!!.jsonPrimitive.long,
                fails = it["fails"]!!.jsonPrimitive.int,
                waitFrom = it["waitFrom"]!!.jsonPrimitive.long,
                waitFor = it["waitFor"]!!.jsonPrimitive.long,
                messagingPayer = MessagingPayer.ofCode(
                    (it["payer"] as? JsonPrimitive)?.content,
                    SecretKind.ofCode(it["kind"]!!.jsonPrimitive.int),
                ),
                // A wallet stored before the flag existed reads false here.
                pin = (it["pin"] as? JsonPrimitive)?.content == "true",
            )
        }
    }

    private fun save(wallets: List<Wallet>) {
        val json = buildJsonObject {
            put("v", JsonPrimitive(1))
            put("wallets", JsonArray(wallets.map {
                buildJsonObject {
                    put("id", it.id)
                    put("name", it.name)
                    put("kind", it.kind.code)
                    put("account", it.account)
                    put("address", it.address)
                    put("msg", it.messagingAddress)
                    put("created", it.created)
                    put("fails", it.fails)
                    put("waitFrom", it.waitFrom)
                    put("waitFor", it.waitFor)
                    put("payer", it.messagingPayer.code)
                    put("pin", it.pin)
                }
            }))
        }
        files.write(INDEX, device.seal(INDEX_ALIAS, json.toString().encodeToByteArray()))
    }

    /**
     * An id that is not in the index leaves the list unchanged.
     */
    private fun update(wallet: Wallet) = save(load().map { if (it.id == wallet.id) wallet else it })

    private fun alias(id: String) = "xts-w-$id"
    /**
     * The id and address go in on both seal and open, so an envelope opens only for the wallet it
     * was written for.
     */
    private fun associatedData(wallet: Wallet) = "xts-wallet-v1|${wallet.id}|${wallet.address}".encodeToByteArray().toUByteArray()

    private fun cleanName(name: String, index: Int): String {
        // Names are capped at 40 characters after trimming. An empty name at index 2 becomes
        // "Wallet 3".
        val clean = name.trim().take(40)
        return clean.ifEmpty { "Wallet ${index + 1}" }
    }

    /** The password-sealed envelope of a wallet, opened with its device key. */
    private fun envelope(wallet: Wallet): JsonObject {
        val sealed = files.read("w-${wallet.id}") ?: throw NoSuchWallet(wallet.id)
        return parseObject(device.open(alias(wallet.id), sealed))
    }

    /** Check the password and return the wallet's decrypted secret. */
    fun open(id: String, password: String): WalletSecret {
        val wallet = wallet(id)
        // The wait is measured on clocks.sinceBoot(), but TryLater reports a wall-clock instant:
        // the time left is added to clocks.wall().
        val left = waitLeft(wallet.waitFrom, wallet.waitFor, clocks.sinceBoot())
        if (left > 0) throw TryLater(clocks.wall() + left)

        val inner: ByteArray
        try {
            inner = PasswordLayer.open(envelope(wallet), password, associatedData(wallet)).asByteArray()
        } catch (e: WrongPassword) {
            val fails = wallet.fails + 1
            // The failure is stored before the error is rethrown. With FREE_TRIES 3, delayAfter
            // gives 0 for fails 1–2, then 30 s at 3, 60 s at 4, 120 s at 5, and from 8 on it stays
            // capped at 900 s.
            update(wallet.copy(fails = fails, waitFrom = clocks.sinceBoot(), waitFor = delayAfter(fails)))
            throw e
        }
        // The index is rewritten only when there was a count to clear.
        if (wallet.fails != 0) update(wallet.copy(fails = 0, waitFrom = 0, waitFor = 0))
        // A wallet stored without a messaging address gets it from the secret, and keeps it.
        val remembers = wallet.messagingAddress.isEmpty()
        try {
            // Byte 0 must be the format version 1, and bytes 0–5 must form a full header before
            // the entropy.
            if (inner.size < 6 || inner[0].toInt() and 0xFF != 1) {
                throw IllegalArgumentException(Words.t("vault_unknown_wallet_format", "unknown wallet format"))
            }
            val kind = SecretKind.ofCode(inner[1].toInt() and 0xFF)
            var account = 0
            // The account is read big-endian from bytes 2–5, so 00 00 01 02 gives 258.
            for (i in 2..5) account = (account shl 8) or (inner[i].toInt() and 0xFF)
            val secret = WalletSecret(kind, inner.copyOfRange(6, inner.size).asUByteArray(), account)
            // The secret must derive the address kept in clear text in the index, or it is
            // refused.
            if (secret.address() != wallet.address) {
                throw IllegalStateException(Words.t("vault_stored_secret_does_not_match_its", "stored secret does not match its address"))
            }
            // This reloads by id instead of copying wallet, so the fails reset just written is not
            // undone.
            if (remembers) update(wallet(id).copy(messagingAddress = secret.messagingAddress()))
            return secret
        } finally {
            // The plaintext is zeroed whether the secret is returned or an error is thrown.
            inner.fill(0)
        }
    }

    /** Re-encrypt with a new password and re-seal under the device alias again. */
    fun changePassword(
        id: String,
        old: String,
        new: String,
        cost: KdfCost = KdfCost.WALLET,
        pin: Boolean = false,
    ) {
        // The new password is checked first, so a rejected one never tries the old password or
        // records a failure.
        if (pin) checkPin(new) else checkPassword(new)
        val secret = open(id, old)
        try {
            // This reloads after open, which may have reset fails or filled in the messaging
            // address.
            val wallet = wallet(id).copy(pin = pin)
            writeSecret(wallet, secret, new, cost)
            update(wallet)
        } finally {
            secret.wipe()
        }
    }

    /** Delete a wallet: the index entry first, then its envelope and device key. */
    fun forget(id: String) {
        // The index entry goes first, so the wallet disappears even if deleting files fails. tidy
        // clears what is left.
        save(load().filterNot { it.id == id })
        files.delete("w-$id")
        device.destroy(alias(id))
    }

    /**
     * Read a plain seed with the other key type, under a new id.
     *
     * The new envelope is written before the index changes, and the old one is removed after.
     */
    fun changeKeyType(id: String, password: String, ed25519: Boolean, cost: KdfCost = KdfCost.WALLET): Wallet {
        val wallet = wallet(id)
        if (!wallet.kind.isPlainSeed) {
            throw IllegalArgumentException(Words.t("vault_only_an_s_seed_can_be", "only an s... seed can be read either way"))
        }
        // When the key type already matches, the wallet comes back as it is, with no password
        // check.
        if (wallet.kind.isEd25519 == ed25519) return wallet
        val secret = open(id, password)
        try {
            val changed = secret.withKeyType(ed25519)
            try {
                val address = changed.address()
                val wallets = load()
                // Reading the seed the other way can land on an address that is already stored.
                wallets.firstOrNull { it.address == address }?.let { throw AlreadyAdded(it) }
                val moved = wallet.copy(
                    id = hex(random.bytes(8)),
                    kind = changed.kind,
                    address = address,
                    messagingAddress = changed.messagingAddress(),
                    fails = 0,
                    waitFrom = 0,
                    waitFor = 0,
                    messagingPayer = if (changed.kind.isEd25519 && wallet.kind.isEd25519) wallet.messagingPayer
                    else MessagingPayer.defaultFor(changed.kind),
                )
                // The order is new envelope, then index swap, then removal of the old files. A
                // failure partway leaves only unindexed files, which tidy removes.
                writeSecret(moved, changed, password, cost)
                save(wallets.map { if (it.id == id) moved else it })
                files.delete("w-$id")
                device.destroy(alias(id))
                return moved
            } finally {
                changed.wipe()
            }
        } finally {
            secret.wipe()
        }
    }

    fun remove(id: String, password: String) {
        // open throws on a wrong password and counts the failure, so forget runs only after a
        // correct one.
        open(id, password).wipe() // verifies ownership
        forget(id)
    }

    /** Give a wallet a new name; an empty one becomes "Wallet n". */
    fun rename(id: String, name: String) {
        val wallets = load()
        save(wallets.map {
            // The default name uses the wallet's current position in the list.
            if (it.id == id) it.copy(name = cleanName(name, wallets.indexOf(it))) else it
        })
    }

    /**
     * Who pays to activate the messaging address.  OFF is refused for a wallet that always has a
     * messaging wallet.
     */
    fun setMessagingPayer(id: String, payer: MessagingPayer) {
        val wallet = wallet(id)
        // Only an ed25519 wallet may turn messaging OFF.
        if (!wallet.kind.isEd25519 && payer == MessagingPayer.OFF) {
            throw IllegalArgumentException(Words.t("vault_this_wallet_always_has_a_messaging", "this wallet always has a messaging wallet"))
        }
        update(wallet.copy(messagingPayer = payer))
    }

    fun move(id: String, to: Int) {
        val list = load().toMutableList()
        val wallet = list.firstOrNull { it.id == id } ?: throw NoSuchWallet(id)
        list.remove(wallet)
        // After the removal, list.size means the end of the list, and any other out-of-range
        // target is clamped.
        list.add(to.coerceIn(0, list.size), wallet)
        save(list)
    }

    fun wallet(id: String): Wallet = load().firstOrNull { it.id == id } ?: throw NoSuchWallet(id)

    fun wallets(): List<Wallet> = load()

    /** Remove envelopes and device keys that no indexed wallet owns. */
    fun tidy() {
        val ids = load().map { it.id }.toSet()
        for (name in files.list()) {
            // Only "w-" envelopes are considered, which leaves the index file alone.
            if (name.startsWith("w-") && name.removePrefix("w-") !in ids) {
                files.delete(name)
                device.destroy(alias(name.removePrefix("w-")))
            }
        }
    }

    fun add(
        secret: WalletSecret,
        name: String,
        password: String,
        cost: KdfCost = KdfCost.WALLET,
        pin: Boolean = false,
    ): Wallet {
        if (pin) checkPin(password) else checkPassword(password)
        val wallets = load()
        val address = secret.address()
        wallets.firstOrNull { it.address == address }?.let { throw AlreadyAdded(it) }
        val id = hex(random.bytes(8))
        val wallet = Wallet(
            id = id,
            name = cleanName(name, wallets.size),
            kind = secret.kind,
            account = secret.account,
            address = address,
            messagingAddress = secret.messagingAddress(),
            created = clocks.wall(),
            pin = pin,
        )
        // Seal before indexing: if this throws, the wallet is simply not there.
        writeSecret(wallet, secret, password, cost)
        // The index is written only after the envelope is on disk.
        save(wallets + wallet)
        return wallet
    }

    private fun writeSecret(wallet: Wallet, secret: WalletSecret, password: String, kdf: KdfCost) {
        // Stored layout: [version 1][kind][4-byte big-endian account][entropy].
        val entropy = secret.entropy()
        val bytes = ByteArray(6 + entropy.size).also {
            it[0] = 1
            it[1] = secret.kind.code.toByte()
            // The account is written big-endian: 258 becomes 00 00 01 02, matching how open reads
            // it.
            for (i in 0 until 4) it[2 + i] = (secret.account ushr (24 - i * 8)).toByte()
            entropy.asByteArray().copyInto(it, 6)
            // The copy from entropy() is zeroed once it has been copied in.
            entropy.fill(0u)
        }
        val envelope = try {
            PasswordLayer.seal(bytes.asUByteArray(), password, associatedData(wallet), kdf, random)
        } finally {
            // The plaintext layout is zeroed even if sealing throws.
            bytes.fill(0)
        }
        files.write("w-${wallet.id}", device.seal(alias(wallet.id), envelope.toString().encodeToByteArray()))
    }

    /** Who pays to activate a wallet's messaging address. */
    enum class MessagingPayer(val code: String) {
        SEPARATE("separate"),
        MAIN("main"),
        OFF("off");

        companion object {
            /** OFF for an ed25519 wallet, SEPARATE otherwise. */
            fun defaultFor(kind: SecretKind) = if (kind.isEd25519) OFF else SEPARATE

            /** Read a stored code; an unknown or missing one falls back to [defaultFor]. */
            fun ofCode(code: String?, kind: SecretKind): MessagingPayer =
                entries.firstOrNull { it.code == code } ?: defaultFor(kind)
        }
    }

    companion object {
        const val MIN_PASSWORD = 8
        const val MIN_PIN = 6
        const val MAX_PIN = 8
        // How many wrong guesses are free of any delay.
        const val FREE_TRIES = 3

        const val INDEX = "index"
        const val INDEX_ALIAS = "xts-index"

        /** How long a password attempt is refused once the free tries are spent. */
        fun delayAfter(fails: Int): Long =
            if (fails < FREE_TRIES) 0 else minOf(30_000L shl minOf(fails - FREE_TRIES, 10), 900_000L)

        /** Reject a password shorter than [MIN_PASSWORD] or made only of whitespace. */
        fun checkPassword(p: String) {
            // Length is checked first, so eight spaces passes it and then fails the blank check.
            if (p.length < MIN_PASSWORD) {
                throw WeakPassword(Words.t("vault_at_least_x_characters", "at least %1\$s characters", MIN_PASSWORD))
            }
            if (p.isBlank()) throw WeakPassword(Words.t("vault_not_only_spaces", "not only spaces"))
        }

        /** A PIN: digits only, [MIN_PIN] to [MAX_PIN] of them, not one repeated digit or a straight run. */
        fun checkPin(p: String) {
            if (!p.all { it in '0'..'9' }) {
                throw WeakPassword(Words.t("vault_digits_only", "digits only"))
            }
            if (p.length !in MIN_PIN..MAX_PIN) {
                throw WeakPassword(Words.t("vault_x_to_x_digits", "%1\$s to %2\$s digits", MIN_PIN, MAX_PIN))
            }
            // The substring checks reject runs like "345678" or "987654", and the set check
            // rejects "111111".
            if (p.toSet().size == 1 || p in "0123456789" || p in "9876543210") {
                throw WeakPassword(Words.t("vault_not_all_the_same_digit_or", "not all the same digit or a straight run like 123456"))
            }
        }
    }

}
