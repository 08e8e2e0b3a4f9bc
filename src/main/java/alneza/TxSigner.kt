package alneza

interface TxSigner {

    val address: String

    val signingPubKey: UByteArray

    class Declined(message: String = "signing was declined") : Exception(message)

    /**
     * Fields arrive as ordered name-value pairs; the result is keyed by name.
     */
    suspend fun sign(unsigned: List<Pair<String, Any>>): Map<String, Any>
}
