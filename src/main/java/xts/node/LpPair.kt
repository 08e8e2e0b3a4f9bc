package xts.node

/** A liquidity-pool pair — the two assets of the pool. */
data class LpPair(val a: PoolAsset, val b: PoolAsset) {
    /**
     * Side a always comes first, so swapping a and b changes the name.
     */
    val name get() = "LP ${a.name}/${b.name}"
}
