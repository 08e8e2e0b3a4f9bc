package xts.scan

/** A decoded scan. */
sealed class Scanned {
    /** A scan that could not be used; [why] tells the reason. */
    data class Invalid(val why: String) : Scanned()

    /** A scanned secret. Its string form omits the value. */
    class Secret(val type: SecretType, val value: String) : Scanned() {
        /**
         * As a plain class, two secrets are equal only when they are the same instance.
         */
        override fun toString() = "Secret($type)"   // never leak the value
    }

    /** A Xaman request. */
    data object XamanRequest : Scanned()

    /** A scan of a kind that is not supported. */
    data class Unsupported(val what: String) : Scanned()

    /** A bare tag value. */
    data class Tag(
        val tag: Long,
    ) : Scanned()

    /** A bare transaction hash. */
    data class TxHash(
        val hash: String,
    ) : Scanned()

    /** A scan that names another network. */
    data class WrongNetwork(
        val network: String,
    ) : Scanned()

    /**
     * A payment request: only the destination is required, and any other field stays null when the
     * scan omits it.
     */
    data class Payment(
        val to: String,
        val tag: Long? = null,
        val amount: String? = null,
        val currency: String? = null,
        val issuer: String? = null,
        val invoiceId: String? = null,
    ) : Scanned()
}
