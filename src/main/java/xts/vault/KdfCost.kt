package xts.vault

/**
 * Cost for a vault's KDF - operation count and memory in bytes.
 */
data class KdfCost(
    val opsLimit: Long,
    val memBytes: Int,
) {
    /**
     * 64 MiB is 67,108,864 bytes, 16 MiB is 16,777,216 bytes and 8 KiB is 8,192 bytes; all fit in
     * an Int.
     */
    companion object {
        /** Cost for wallet vaults. */
        val WALLET = KdfCost(opsLimit = 3, memBytes = 64 * 1024 * 1024)

        /** Cost for passcode vaults. */
        val PASSCODE = KdfCost(opsLimit = 2, memBytes = 16 * 1024 * 1024)

        /** Cheap KDF for tests. */
        val TEST = KdfCost(opsLimit = 1, memBytes = 8 * 1024)
    }
}
