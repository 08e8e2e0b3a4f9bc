package xts.vault

import xts.i18n.Words

/**
 * What kind of secret is stored. [code] identifies the kind numerically.
 */
enum class SecretKind(val code: Int, val entropyBytes: Int, val label: String) {
    /**
     * Codes must stay unique, because ofCode returns the first match. entropyBytes is 16 for 128
     * bits and 32 for 256 bits.
     */
    SECRET_NUMBERS(1, 16, "Secret Numbers"),
    WORDS_12(2, 16, "12 words"),
    WORDS_24(3, 32, "24 words"),
    FAMILY_SEED(4, 16, "Seed (secp256k1)"),
    ED25519_SEED(5, 16, "Ed25519 seed"),
    FAMILY_SEED_ED(6, 16, "Seed (Ed25519)");

    /** How many parts the written form of the secret has. */
    val parts: Int get() = when (this) {
        SECRET_NUMBERS -> 8
        WORDS_12 -> 12
        WORDS_24 -> 24
        else -> 1
    }

    val isPhrase: Boolean get() = this == WORDS_12 || this == WORDS_24

    /**
     * ED25519_SEED is a seed but not a plain seed.
     */
    val isSeed: Boolean get() = this == FAMILY_SEED || this == ED25519_SEED || this == FAMILY_SEED_ED

    /** An XRP Ledger seed string, whichever curve it keys. */
    val isPlainSeed: Boolean get() = this == FAMILY_SEED || this == FAMILY_SEED_ED

    val isEd25519: Boolean get() = this == ED25519_SEED || this == FAMILY_SEED_ED

    companion object {
        /**
         * Any code not listed throws, with the code in the message.
         */
        fun ofCode(code: Int): SecretKind = entries.firstOrNull { it.code == code }
            ?: throw IllegalArgumentException(
                Words.t("walletsecret_unknown_secret_kind_x", "unknown secret kind %1\$s", code),
            )
    }
}
