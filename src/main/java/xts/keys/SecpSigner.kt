package xts.keys

import fr.acinq.secp256k1.Secp256k1
import alneza.Xrpl

/**
 * secp256k1 signing in the XRPL shape: SHA-512Half the `STX\0`-prefixed
 * unsigned serialization, sign the digest, DER-encode with low-S, and append
 * `TxnSignature` to the fields. The transaction hash is the
 * SHA-512Half of the prefixed signed serialization.
 */
object SecpSigner {
    private val PREFIX_SIGN = ubyteArrayOf(0x53u, 0x54u, 0x58u, 0x00u)
    private val PREFIX_HASH = ubyteArrayOf(0x54u, 0x58u, 0x4Eu, 0x00u)

    /**
     * The fields to sign: any `SigningPubKey` replaced by the pair's public key.
     * Fields that already carry a `TxnSignature` are rejected.
     */
    fun unsigned(fields: List<Pair<Xrpl.Field, Xrpl.Value>>, keys: KeyPair): List<Pair<Xrpl.Field, Xrpl.Value>> {
        require(fields.none { it.first == Xrpl.Field.TxnSignature }) {
            "sign the transaction before its signature is attached"
        }
        // Dropping any existing SigningPubKey leaves exactly one, holding this pair's key.
        return fields.filterNot { it.first == Xrpl.Field.SigningPubKey } +
            (Xrpl.Field.SigningPubKey to Xrpl.Value.Blob(keys.publicKey))
    }

    /**
     * The complete signed transaction: fill `SigningPubKey`, sign, and
     * produce the serialized XRPL object and its transaction id with the
     * `TXN\0` hash profile.
     */
    fun sign(fields: List<Pair<Xrpl.Field, Xrpl.Value>>, keys: KeyPair): Xrpl.Signed {
        val u = unsigned(fields, keys)
        // The digest covers SigningPubKey but never a TxnSignature, because unsigned() rejects
        // one.
        val digest = Xrpl.sha512Half(PREFIX_SIGN + Xrpl.encodeObject(u))
        // privateKey() hands out a copy, which is wiped even if signing throws. The pair keeps its
        // own key.
        val priv = keys.privateKey()
        val signature = try {
            Secp256k1.sign(digest.toByteArray(), priv.toByteArray())
        } finally {
            priv.fill(0u)
        }
        // signatureNormalize gives low-S form in the first element of its pair, and compact2der
        // turns it into the DER bytes stored in TxnSignature.
        val sigDer = Secp256k1.compact2der(Secp256k1.signatureNormalize(signature).first).toUByteArray()
        val tx = Xrpl.encodeObject(u + (Xrpl.Field.TxnSignature to Xrpl.Value.Blob(sigDer)))
        // The id hashes the signed serialization, so it depends on the signature as well as the
        // fields.
        return Xrpl.Signed(tx, sigDer, Xrpl.sha512Half(PREFIX_HASH + tx))
    }
}
