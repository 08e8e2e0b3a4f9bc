package wallet.app

import androidx.compose.ui.graphics.Color
import xts.node.PoolAsset

/** A pool as the listing shows it: display names, volume, fee and trust. */
data class ListedPool(
    val amm: String,
    val a: PoolAsset,
    val b: PoolAsset,
    val nameA: String,
    val nameB: String,
    val tvlXrp: Double,
    val vol24Xrp: Double,
    val feePct: Double?,
    /** Overall trust label, or null when unknown. */
    val trust: String?,
    val trustColor: Color?,
    /** Raw reserves, 0 when not known. */
    val reserveA: Double = 0.0,
    val reserveB: Double = 0.0,
)
