package xts.tx

import xts.node.PoolAsset
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.min

/**
 * The best route from asset A to asset B through the pool graph.
 *
 * Asset-keyed: an [Edge] joins two [PoolAsset]s with their reserves and the pool depth in XRP.
 * A route's price is the product of the hop rates, and its depth is that of its weakest leg.
 */
object PriceRoute {

    data class Edge(val a: PoolAsset, val b: PoolAsset, val ra: BigDecimal, val rb: BigDecimal, val depthXrp: Double)
    data class Route(val path: List<PoolAsset>, val price: BigDecimal, val weakestXrp: Double) { val steps get() = path.size - 1 }

    private val MC = MathContext(20, RoundingMode.HALF_UP)

    /** Max edges we'll traverse, 3 by default. */
    fun best(edges: List<Edge>, from: PoolAsset, to: PoolAsset, maxHops: Int = 3): Route? {
        // Drops self-loops and non-positive reserves, which would break the divisions.
        val g = edges.filter { it.ra.signum() > 0 && it.rb.signum() > 0 && it.a != it.b }
        // Each neighbour: the other asset, the rate to it, and the pool depth in XRP.
        val adj = HashMap<PoolAsset, MutableList<Triple<PoolAsset, BigDecimal, Double>>>()
        for (e in g) {
            // Spot rate counted as B per A: reserves 100 A and 250 B give 2.5 B per A; the reverse
            // entry gives 0.4.
            adj.getOrPut(e.a) { mutableListOf() } += Triple(e.b, e.rb.divide(e.ra, MC), e.depthXrp)
            adj.getOrPut(e.b) { mutableListOf() } += Triple(e.a, e.ra.divide(e.rb, MC), e.depthXrp)
        }
        val routes = ArrayList<Route>()
        fun walk(cur: PoolAsset, path: List<PoolAsset>, price: BigDecimal, weakest: Double) {
            if (cur == to) { routes += Route(path, price, weakest); return }
            if (path.size - 1 >= maxHops) return
            for (n in adj[cur].orEmpty()) {
                // Assets already on the path are skipped, so routes never loop.
                if (n.first in path) continue
                walk(n.first, path + n.first, price.multiply(n.second, MC), min(weakest, n.third))
            }
        }
        walk(from, listOf(from), BigDecimal.ONE, Double.MAX_VALUE)
        if (routes.isEmpty()) return null
        // Prefer routes whose weakest leg is ≥ 90% of the strongest candidate's, then the fewest steps,
        // then the deepest.
        val bestWeak = routes.maxOf { it.weakestXrp }
        // With the strongest weakest leg at 1000 XRP, routes whose weakest leg is 900 or more
        // stay. The strongest route always passes, so the list is never empty.
        val sound = routes.filter { it.weakestXrp >= 0.9 * bestWeak }
        return sound.minWith(compareBy<Route> { it.steps }.thenByDescending { it.weakestXrp })
    }
}
