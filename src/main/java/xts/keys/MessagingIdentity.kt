package xts.keys

import alneza.Xrpl

/**
 * The messaging identity's seed: a domain-tagged SHA-512Half of the entropy,
 * or of the private key a recovery phrase derives.
 */
object MessagingIdentity {
    fun seedFromEntropy(entropy: UByteArray): UByteArray =
        Xrpl.sha512Half(entropy + "alneza/identity".encodeToByteArray().toUByteArray())

    /** Hashes the phrase's derived private key with a domain tag; that key is wiped afterwards. */
    fun seedFromPhrase(words: List<String>, passphrase: String = "", account: Int = 0): UByteArray {
        // Passes 0 as the last argument, where MessagingWallet.fromPhrase passes 1 for the same
        // phrase and account.
        val priv = Bip32.xrpKeyPair(words, passphrase, account, 0).privateKey()
        try {
            // The tag differs from seedFromEntropy's.
            return Xrpl.sha512Half(priv + "alneza/identity-bip44".encodeToByteArray().toUByteArray())
        } finally {
            // privateKey() returns a copy, so only that copy is wiped here.
            priv.fill(0u)
        }
    }
}
