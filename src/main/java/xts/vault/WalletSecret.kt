package xts.vault

import alneza.Random
import alneza.SecureRandom
import alneza.Xrpl

import xts.i18n.Words
import xts.keys.Bip32
import xts.keys.Bip39
import xts.keys.FamilySeed
import xts.keys.KeyPair
import xts.keys.MessagingIdentity
import xts.keys.MessagingWallet
import xts.keys.SecretNumbers
import xts.tx.TxKey

class WalletSecret internal constructor(
    val kind: SecretKind,
    /** BIP-39 entropy for word-backed kinds; XRPL seed entropy otherwise. */
    entropy: UByteArray,
    /** Account index (0..MAX_ACCOUNT), only for word-backed kinds. */
    val account: Int = 0,
) {
    init {
        // Every kind has one fixed size, for example a 12-word phrase and a 24-word phrase need
        // different byte counts.
        require(entropy.size == kind.entropyBytes) {
            Words.t(
                    "walletsecret_x_need_x_bytes_of_entropy",
                    "%1\$s need %2\$s bytes of entropy",
                    kind.label,
                    kind.entropyBytes,
                )
        }
        // Account indexes are only meaningful for word-backed kinds, and every other kind must
        // keep the default 0.
        require(account == 0 || kind.isPhrase) {
            Words.t(
                    "walletsecret_only_12_24_word_backups_have",
                    "only 12/24-word backups have an account index",
                )
        }
        require(account in 0..MAX_ACCOUNT) {
            Words.t(
                    "walletsecret_account_index_0_x",
                    "account index 0-%1\$s",
                    MAX_ACCOUNT,
                )
        }
    }

    /**
     * Keeps a private copy, so the factories can wipe their own array in finally without clearing
     * this one; wipe() clears only this copy.
     */
    private val entropy = entropy.copyOf()

    /** A copy of the entropy. */
    fun entropy(): UByteArray = entropy.copyOf()

    /** Seed of the messaging identity. */
    fun identitySeed(): UByteArray = when (kind) {
        SecretKind.SECRET_NUMBERS,
        SecretKind.FAMILY_SEED,
        SecretKind.FAMILY_SEED_ED,
        SecretKind.ED25519_SEED ->
            MessagingIdentity.seedFromEntropy(entropy)
        else -> {
            // Phrase kinds derive from the words with an empty passphrase and this account index,
            // so each account gets its own identity.
            val phrase = Bip39.fromEntropy(entropy)
            MessagingIdentity.seedFromPhrase(phrase, "", account)
        }
    }

    /** secp256k1 key pair; Ed25519 kinds have none. */
    fun keyPair(): KeyPair = when (kind) {
        SecretKind.SECRET_NUMBERS, SecretKind.FAMILY_SEED ->
            FamilySeed.secp256k1(entropy)
        SecretKind.FAMILY_SEED_ED, SecretKind.ED25519_SEED ->
            throw UnsupportedOperationException(
                Words.t(
                    "walletsecret_ed25519_wallets_have_no_secp256k1_key",
                    "Ed25519 wallets have no secp256k1 key",
                )
            )
        else -> {
            val phrase = Bip39.fromEntropy(entropy)
            Bip32.xrpKeyPair(phrase, "", account)
        }
    }

    /** The wallet's classic address, by whichever curve signs. */
    fun address(): String {
        // Ed25519 kinds take the address from Xrpl.Wallet, because keyPair() throws for them.
        if (kind.isEd25519) return Xrpl.Wallet(entropy).address
        val pair = keyPair()
        // The pair is wiped once its address is read, since only the string leaves this method.
        return pair.address.also { pair.wipe() }
    }

    /** Messaging key, where one exists; Ed25519 kinds have none. */
    fun messagingKeyPair(): KeyPair? = when (kind) {
        SecretKind.FAMILY_SEED_ED, SecretKind.ED25519_SEED ->
            null
        SecretKind.SECRET_NUMBERS, SecretKind.FAMILY_SEED ->
            MessagingWallet.fromEntropy(entropy)
        else -> {
            val phrase = Bip39.fromEntropy(entropy)
            MessagingWallet.fromPhrase(phrase, "", account)
        }
    }

    // messaging address, by whichever curve this wallet has; the key pair is wiped after use
    fun messagingAddress(): String {
        if (kind.isEd25519) {
            val archive = MessagingWallet.ed25519Entropy(entropy)
            return Xrpl.Wallet(archive).address
        }
        // Only FAMILY_SEED_ED and ED25519_SEED make messagingKeyPair() return null, and this
        // relies on those kinds having taken the branch above.
        val pair = messagingKeyPair()!!
        return pair.address.also { pair.wipe() }
    }

    // tx key, by whichever curve signs
    fun txKey(): TxKey =
        if (kind.isEd25519) TxKey.Ed25519(Xrpl.Wallet(entropy.copyOf()))
        else TxKey.Secp(keyPair())

    // messaging tx key, by whichever curve this wallet has
    fun messagingTxKey(): TxKey =
        if (kind.isEd25519) {
            val archive = MessagingWallet.ed25519Entropy(entropy)
            TxKey.Ed25519(Xrpl.Wallet(archive))
        } else {
            TxKey.Secp(messagingKeyPair()!!)
        }

    /** Backup rows: the words of a phrase, secret number rows, or a single seed string. */
    fun parts(): List<String> = when (kind) {
        SecretKind.SECRET_NUMBERS ->
            SecretNumbers.fromEntropy(entropy)
        SecretKind.FAMILY_SEED, SecretKind.FAMILY_SEED_ED ->
            listOf(FamilySeed.encode(entropy))
        SecretKind.ED25519_SEED ->
            listOf(Xrpl.Wallet(entropy).seed)
        else ->
            Bip39.fromEntropy(entropy)
    }

    /** Same kind and account index, and constant-time equality of the entropy. */
    fun sameAs(other: WalletSecret): Boolean {
        // Comparing kind first also guarantees both arrays have the same length before the loop.
        if (kind != other.kind || account != other.account) return false
        val o = other.entropy
        var diff = 0
        // XOR-ORs every byte with no early exit, so the time taken does not depend on where the
        // first difference is. Equal kinds imply equal entropy sizes through the init check, so
        // o[i] stays in bounds.
        for (i in entropy.indices) diff = diff or (entropy[i].toInt() and 0xFF xor (o[i].toInt() and 0xFF))
        return diff == 0
    }

    fun wipe() {
        entropy.fill(0u)
    }

    /**
     * Same s... seed bytes under the other key type's label. Only an s...
     * seed can be read either way.
     */
    fun withKeyType(ed25519: Boolean): WalletSecret {
        require(kind.isPlainSeed) {
            Words.t(
                    "vault_only_an_s_seed_can_be",
                    "only an s... seed can be read either way",
                )
        }
        // The constructor copies this entropy again, and account stays 0 as the init check
        // requires for a non-phrase kind.
        return WalletSecret(
            if (ed25519) SecretKind.FAMILY_SEED_ED else SecretKind.FAMILY_SEED,
            entropy,
        )
    }

    override fun toString(): String =
        Words.t(
                "walletsecret_walletsecret_x_account_x_lt_redacted",
                "WalletSecret(%1\$s, account %2\$s, <redacted>)",
                kind.label,
                account,
            )

    companion object {
        /** Highest allowed account index. */
        const val MAX_ACCOUNT = 1_000_000

        /**
         * Parses an s... seed. A seed not typed as Ed25519 is labelled by [ed25519].
         */
        fun fromSeed(text: String, ed25519: Boolean = true): WalletSecret {
            val decoded = try {
                FamilySeed.decode(text.trim())
            } catch (e: Exception) {
                throw IllegalArgumentException(
                    Words.t(
                        "walletsecret_not_a_valid_seed_check_every",
                        "not a valid seed (check every character)",
                    )
                )
            }
            try {
                val kind = when {
                    // The seed's own Ed25519 type overrides the ed25519 flag, which only labels
                    // seeds not typed as Ed25519.
                    decoded.type == FamilySeed.Type.ED25519 -> SecretKind.ED25519_SEED
                    ed25519 -> SecretKind.FAMILY_SEED_ED
                    else -> SecretKind.FAMILY_SEED
                }
                return WalletSecret(kind, decoded.entropy)
            } finally {
                // Runs even when the constructor throws, so the decoded bytes never outlive this
                // call.
                decoded.entropy.fill(0u)
            }
        }

        // from secret number rows; validates on construction
        fun fromRows(rows: List<String>): WalletSecret {
            val entropy = SecretNumbers.toEntropy(rows)
            try { return WalletSecret(SecretKind.SECRET_NUMBERS, entropy) }
            finally { entropy.fill(0u) }
        }

        // parse a 12- or 24-word phrase
        fun fromWords(words: List<String>, account: Int = 0): WalletSecret {
            // The word count alone picks the kind, so 13 words fail here before any checksum is
            // checked.
            val kind = when (words.size) {
                12 -> SecretKind.WORDS_12
                24 -> SecretKind.WORDS_24
                else -> throw Bip39.InvalidPhrase(Bip39.Reason.WORD_COUNT)
            }
            val entropy = Bip39.toEntropy(words)
            try { return WalletSecret(kind, entropy, account) }
            finally { entropy.fill(0u) }
        }

        // fresh wallet from random entropy of the size the kind needs
        fun generate(kind: SecretKind, random: Random = SecureRandom): WalletSecret {
            // Draws exactly the kind's size, so the size check in init always passes.
            val entropy = random.bytes(kind.entropyBytes)
            try { return WalletSecret(kind, entropy) }
            finally { entropy.fill(0u) }
        }
    }
}
