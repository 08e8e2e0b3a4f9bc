/*
 * Tests how Scanner.scan sorts pasted or scanned text into a payment target, a secret, a bare tag
 * or invalid input. Input can be a classic address, an X-address built here byte by byte, a seed,
 * words, a private key, multi-line notes or a request link made by Scanner.requestUri.
 */
package xts.scan

import alneza.Xrpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import xts.vault.SecretKind
import xts.vault.WalletSecret

class ScannerTest {
    /**
     * Runs in the constructor, before the fields below generate a secret.
     */
    init { alneza.Crypto.init() }

    private val secret = WalletSecret.generate(SecretKind.WORDS_24)
    private val address = secret.address()

    private fun xAddress(prefix: List<Int>, tag: Long): String {
        // The tag goes into 8 bytes, least significant first, so tag 7 gives 7,0,0,0,0,0,0,0.
        val tagBytes = (0 until 8).map { ((tag shr (8 * it)) and 0xFF).toInt() }
        // The layout is two network prefix bytes, the decoded account bytes, a flag byte of 1
        // marking that a tag is present, and then the tag bytes.
        val bytes = prefix + Xrpl.decodeAddress(address).map { it.toInt() } + 1 + tagBytes
        return Xrpl.base58Encode(bytes.map { it.toUByte() }.toUByteArray())
    }

    @Test
    fun eachKindScansAsItself() {
        assertEquals(Scanned.Payment(address), Scanner.scan(address))
        // The 0x05,0x44 prefix reads as a payment to the same classic address, carrying tag 7.
        assertEquals(Scanned.Payment(address, 7), Scanner.scan(xAddress(listOf(0x05, 0x44), 7)))
        // The 0x04,0x93 prefix is not accepted as a payment and is named as the other network
        // instead.
        assertEquals(Scanned.WrongNetwork("TESTNET"), Scanner.scan(xAddress(listOf(0x04, 0x93), 7)))
        val seed = Scanner.scan("sEeJF1uR0bp6eb0IxHtmuD9TazzRmU6") as Scanned.Secret
        assertEquals(SecretType.FAMILY_SEED, seed.type)
        // Joining the 24 generated words with spaces must read as a mnemonic.
        val words = Scanner.scan(secret.parts().joinToString(" ")) as Scanned.Secret
        assertEquals(SecretType.MNEMONIC, words.type)
        // Digits alone read as a destination tag.
        assertEquals(Scanned.Tag(12345), Scanner.scan("12345"))
    }

    @Test
    fun aSecretOnALaterLineIsFoundAndOnlyItIsTaken() {
        val seed = "sEeJF1uR0bp6eb0IxHtmuD9TazzRmU6"
        // "ED" followed by 64 hex digits, 66 characters in all, must read as a private key.
        val key = "ED" + "0123456789ABCDEF".repeat(4)
        // In each text the secret follows another line, and the expected value is the bare secret,
        // without labels such as "Seed: ".
        for ((text, type, value) in listOf(
            Triple("$address\n$seed", SecretType.FAMILY_SEED, seed),
            Triple("Note: keep it safe\nSeed: $seed\nMade in May", SecretType.FAMILY_SEED, seed),
            Triple("$address\n$key", SecretType.PRIVATE_KEY, key),
        )) {
            val found = Scanner.scan(text) as Scanned.Secret
            assertEquals(type to value, found.type to found.value)
        }
        // An address with a tag on the next line gives one payment carrying both.
        assertEquals(Scanned.Payment(address, 12), Scanner.scan("$address\nTag: 12"))
    }

    @Test
    fun aPaymentLinkReadsBackWhatItCarries() {
        // Taken from a freshly generated secret, so the issuer is a well-formed address.
        val issuer = WalletSecret.generate(SecretKind.WORDS_12).address()
        val link = Scanner.requestUri(address, 42, "12.5", "USD", issuer)
        assertTrue(link.startsWith(Scanner.REQUEST_BASE))
        // Scanning the link must give back every field passed to requestUri: tag 42, "12.5", USD
        // and the issuer.
        assertEquals(Scanned.Payment(address, 42, "12.5", "USD", issuer), Scanner.scan(link))
    }

    @Test
    fun brokenInputIsRefused() {
        assertTrue(Scanner.scan("") is Scanned.Invalid)
        // Changing only the last character must make isClassic refuse the address.
        assertTrue(!Scanner.isClassic(address.dropLast(1) + if (address.last() == 'a') 'b' else 'a'))
        // There are twelve words, but "zzzz" is not on the word list, so the whole text is
        // invalid.
        assertTrue(Scanner.scan("abandon ability able about above absent absorb abstract absurd abuse access zzzz") is Scanned.Invalid)
    }
}
