package xts.app

// Default content type for chat items: none.
object ChatItemNullKey : (Any?) -> Any? {
    /**
     * A null type for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
