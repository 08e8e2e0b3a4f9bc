/*
 * Computes a reserve in drops as a base amount plus a per-object charge.
 */
package xts.node

data class Reserve(val baseDrops: Long, val perObjectDrops: Long) {
    /**
     * For example, a base of 10 and a per-object charge of 2 gives 16 for three objects.
     */
    fun forObjects(n: Int) = baseDrops + perObjectDrops * n
}
