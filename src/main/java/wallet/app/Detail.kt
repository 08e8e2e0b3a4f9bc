package wallet.app

/**
 * Only label and value are required; sub is null and strong and mono are false by default.
 * A non-null copy is the text copied when the row is tapped.
 */
data class Detail(
    val label: String,
    val value: String,
    val sub: String? = null,
    val strong: Boolean = false,
    val mono: Boolean = false,
    val copy: String? = null,
)
