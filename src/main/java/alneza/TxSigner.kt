package alneza

interface TxSigner {

    val address: String

    val signingPubKey: UByteArray

    class Declined(message: String = "signing was declined") : Exception(message)

    /**
     * Fields arrive as ordered field-value pairs; the result is the signed transaction.
     */
    suspend fun sign(unsigned: List<Pair<Xrpl.Field, Xrpl.Value>>): Xrpl.Signed
}
