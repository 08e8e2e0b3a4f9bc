/*
 * Maps a list index to the key of that item.
 */
package xts.app

class ChatItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
