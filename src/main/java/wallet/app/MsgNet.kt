package wallet.app

import alneza.Announce
import alneza.Config
import alneza.FileTransfer
import alneza.Settings
import alneza.Wire
import xts.node.Network

/**
 * The message-layer network wiring handed to Settings: the pinned provider
 * key, the provider pool and the shared per-extra-chunk charge.
 */
object MsgNet {
    /** Provider key pinned off mainnet. */
    const val DEVNET_ANNOUNCE_KEY =
        "c97518e1a70d4aad558599d2cf8313daf0aefa6b771e65abd500cf48039e11a2"

    /**
     * Not used by the fee or settings code in this object.
     */
    const val ECHO_ADDRESS = "rnaYs6GFgK43bJmaniVaFc1xMPcKptbrcD"

    /** Provider pool used off mainnet. */
    val DEVNET_POOL = listOf(
        "rJEx51wMw4bnxES8613mwW7wawcxQrYGms",
    )

    /** Provider pool used on mainnet. */
    val MAINNET_POOL = listOf(
        "rQBYN3YFYEacFeyJ4vQ8t8bwQDCHuc9PfD",
        "rpwehWDefjDD5khySrmUUVnXgVEorq9bY8",
        "rLEFHp7pUtgXvMHkvzHUW8ku1XM9EbKQaW",
        "rngqUTc93xQNSQ3TkkR8MipFJ8AFo2zWxb",
        "rPsGRAXJXWTEGvmL1t4AzDC4EN5U9XNFsF",
        "r4xJwim6KeCweNPgnNe48PTvzcWQvwmT1Z",
        "rN3jo4EBLyEuuXnehRkPRPWCw5kAxBs2SM",
        "rDQ13ipFTd6nnP7zcpBZoB3GdogLQuLXsh",
        "rDNogcSotE3YydSfLkYtTccVAVFBfwGYzJ",
        "rLPjyrg88BJHjknjoSE7SfP1hdsJG5ynFd",
        "r9ePD9gqg6BnQnhLBmkGeByrxWJzHmqN4Y",
        "r3faG55jjiM7Xd7XChNdgm9w71oryPoLLB",
        "rE1FUpFHyvggZAqttH5EENSN1MdiAFfEX8",
        "rEnZrfUs9WP1L4gmm7KqmrfXvmVETNh5TJ",
        "rwJ8hLhSxGZsoEXSM8V8e8nptieKudTFZ1",
        "r4aXykUNCz6M6Cjmw9yYSqtSJQARqT8j8G",
    )

    /** Whether the messaging network is wired on [n]: devnet and mainnet. */
    fun carries(n: Network) = n == Network.DEVNET || n == Network.MAINNET

    /** Drops charged for each chunk beyond the first two. */
    const val PER_EXTRA_CHUNK_DROPS = 521

    /** The fee for [cap] chunks: 500 drops plus [PER_EXTRA_CHUNK_DROPS] for each one past two. */
    fun priceDrops(cap: Int): Int = maxOf(cap - 2, 0) * PER_EXTRA_CHUNK_DROPS + 500

    /** Whole FILE flow: each of FileTransfer.partsFor([cap]) parts at the
     *  8-chunk price plus 100 drops. */
    fun fileCostDrops(cap: Int): Long =
        FileTransfer.partsFor(cap) * (priceDrops(8) + 100L)

    /** The message-layer settings for [n]: the devnet key pinned off mainnet
     *  (an all-zero key on mainnet), plus the network's pool and the
     *  per-extra-chunk charge. */
    fun settings(n: Network): Settings {
        // This sets shared state on Announce, so each call overwrites the key and the last network
        // passed wins.
        Announce.pinnedPublicKey = if (n == Network.MAINNET) {
            UByteArray(32)
        } else {
            Wire.hexToBytes(DEVNET_ANNOUNCE_KEY)
        }
        // Every network but mainnet gets the devnet pool; carries() decides separately whether the
        // network is wired at all.
        val pool = if (n == Network.MAINNET) MAINNET_POOL else DEVNET_POOL
        // Map plus overrides matching keys, so these two entries replace any defaults of the same
        // name.
        return Settings(
            Config.DEFAULTS + ("pool" to pool) + ("per_extra_chunk_drops" to PER_EXTRA_CHUNK_DROPS),
        )
    }
}
