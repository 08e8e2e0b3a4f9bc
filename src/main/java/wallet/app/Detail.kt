package wallet.app

/**
 * Only label and value are required; sub is null and strong and mono are false by default.
 */
data class Detail(
    val label: String,
    val value: String,
    val sub: String? = null,
    val strong: Boolean = false,
    val mono: Boolean = false,
)
