package xts.keys

import alneza.Xrpl

/** The messaging wallet's key pair, from entropy, a recovery phrase or Secret Numbers. */
object MessagingWallet {
    /** The wallet's 16-byte Ed25519 seed: a domain-tagged SHA-512Half of the entropy, cut to 16 bytes. */
    fun ed25519Entropy(entropy: UByteArray): UByteArray =
        Xrpl.sha512Half(entropy + "alneza/messaging-wallet-ed25519".encodeToByteArray().toUByteArray()).copyOf(16)

    /** The secp256k1 family-seed key pair for the entropy. */
    fun fromEntropy(entropy: UByteArray): KeyPair = FamilySeed.secp256k1(entropy, 1)

    /** The key pair the recovery phrase derives. */
    fun fromPhrase(words: List<String>, passphrase: String = "", account: Int = 0): KeyPair =
        Bip32.xrpKeyPair(words, passphrase, account, 1)

    /** The wallet [fromEntropy] gives on the entropy the Secret Numbers rows encode. */
    fun fromSecretNumbers(rows: List<String>): KeyPair =
        fromEntropy(SecretNumbers.toEntropy(rows))
}
