package alneza

/** Wall-clock time for alneza. */
internal object Clock {
    /** Unix time in whole seconds. */
    fun nowSeconds(): Long = System.currentTimeMillis() / 1000
}
