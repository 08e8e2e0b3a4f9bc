package xts.tx

/**
 * What a token issuer's account says about its tokens: whether it exists, its DefaultRipple,
 * RequireAuth and GlobalFreeze flags, its transfer rate (parts per billion, 1_000_000_000 = no
 * fee) and its domain.
 */
data class IssuerInfo(
    val exists: Boolean,
    val defaultRipple: Boolean,
    val requireAuth: Boolean,
    val globalFreeze: Boolean,
    val transferRatePpb: Long,
    val domain: String?,
) {
    /** The transfer fee in percent: 1_002_000_000 gives 0.2. */
    val transferFeePercent: Double get() = (transferRatePpb - 1_000_000_000L).coerceAtLeast(0L) / 10_000_000.0
}
