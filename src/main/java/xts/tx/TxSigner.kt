package xts.tx

import com.ionspin.kotlin.crypto.signature.Signature
import fr.acinq.secp256k1.Secp256k1
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import alneza.Xrpl
import xts.i18n.Words

object TxSigner {
    private val PREFIX_HASH = ubyteArrayOf(0x54u, 0x58u, 0x4Eu, 0x00u) // "TXN\0", the prefix of a transaction's hash

    /**
     * Sign [tx] for the wallet that holds [key], returning the submittable signed transaction.
     *
     * @param tx a transaction not signed yet, whose `Account` must be [key]'s address.
     */
    fun sign(
        tx: JsonObject,
        key: TxKey,
    ): SignedTx {
        val from = (tx["Account"] as? JsonPrimitive)?.content
        // The signature is made with [key], so Account must be its address.
        require(from == key.address) { Words.t("txsigner_this_transaction_is_from_x_not", "this transaction is from %1\$s, not from the signing wallet", from).toString() }
        require("TxnSignature" !in tx) { Words.t("txsigner_already_signed", "already signed").toString() }
        // SigningPubKey is added before the signing bytes are built, so the public key is covered
        // by the signature.
        val withPubkey = JsonObject(tx + ("SigningPubKey" to JsonPrimitive(key.publicKeyHex)))
        val forSigning = TxCodec.forSigning(withPubkey)
        val signature =
            when (key) {
                // secp256k1: sign the SHA-512Half digest, low-S normalised and DER-encoded; the private key is wiped after.
                is TxKey.Secp -> {
                    val digest = Xrpl.sha512Half(forSigning)
                    val pk = key.keys.privateKey()
                    val compact =
                        try {
                            Secp256k1.sign(digest.toByteArray(), pk.toByteArray())
                        } finally {
                            // The wipe is in finally, so the key is cleared even when signing
                            // throws.
                            pk.fill(0u)
                        }
                    Secp256k1.compact2der(Secp256k1.signatureNormalize(compact).first).toUByteArray()
                }
                // ed25519: signature over the signing bytes themselves.
                is TxKey.Ed25519 -> Signature.detached(forSigning, key.wallet.secretKey)
            }
        val signed = JsonObject(withPubkey + ("TxnSignature" to JsonPrimitive(TxCodec.hex(signature))))
        val blob = TxCodec.encode(signed)
        // The hash covers the prefix and the full signed blob, so it changes if any field or the
        // signature changes.
        return SignedTx(signed, TxCodec.hex(blob), TxCodec.hex(Xrpl.sha512Half(PREFIX_HASH + blob)))
    }

    /**
     * Sign the sign-in message (see [signInMessage]) for the wallet that holds [key], returning the signature as hex.
     */
    fun signIn(
        origin: String,
        id: String,
        key: TxKey,
    ): String {
        // The signer's own address goes into the message, so the signature verifies only as that
        // account's sign-in.
        val message = signInMessage(origin, id, key.address).toUByteArray()
        val sig =
            when (key) {
                // secp256k1: sign the SHA-512Half digest of the message; the private key is wiped after.
                is TxKey.Secp -> {
                    val digest = Xrpl.sha512Half(message)
                    val pk = key.keys.privateKey()
                    val compact =
                        try {
                            Secp256k1.sign(digest.toByteArray(), pk.toByteArray())
                        } finally {
                            pk.fill(0u)
                        }
                    Secp256k1.compact2der(Secp256k1.signatureNormalize(compact).first).toUByteArray()
                }
                // ed25519: sign the message itself.
                is TxKey.Ed25519 -> Signature.detached(message, key.wallet.secretKey)
            }
        return TxCodec.hex(sig)
    }

    /**
     * The bytes a sign-in signs: UTF-8("<origin> sign-in\nid: <id>\naccount: <account>").
     */
    fun signInMessage(
        origin: String,
        id: String,
        account: String,
    ): ByteArray {
        // Args are not trimmed: only values matching these patterns are accepted, so no whitespace or
        // line break can get into the signed message.
        require(Regex("[a-z0-9.-]{1,253}").matches(origin) && Regex("[A-Za-z0-9_-]{8,100}").matches(id)) {
            Words.t("txsigner_bad_sign_in", "bad sign-in").toString()
        }
        // Both patterns must match the whole string, and origin takes lower case only, so
        // mixed-case origins are refused rather than folded. For example, origin "example.com" and
        // id "abcd1234" give "example.com sign-in\nid: abcd1234\naccount: " followed by the
        // address.
        return "$origin sign-in\nid: $id\naccount: $account".encodeToByteArray()
    }
}
