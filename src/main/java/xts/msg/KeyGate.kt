package xts.msg

/**
 * Implementations supply a prompt, a deadline check and record, and a cached MsgKey.
 */
interface KeyGate {
    suspend fun ask(why: String?): MsgKey
    fun fits(drops: Long): Boolean
    fun record(drops: Long)
    fun cached(): MsgKey?
}
