package wallet.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Where the outside servers are reached. By default each at its own address; the setting `hosts` in
 * the `xts` preferences (a base such as http://127.0.0.1:8080) sends every one of them to that server,
 * with the original host as the first path segment, for runs against stand-ins on this machine.
 */
object Hosts {
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("xts", Context.MODE_PRIVATE)
    }

    fun url(u: String): String {
        val base = prefs?.getString("hosts", null)?.trimEnd('/') ?: return u
        val m = Regex("^(https?|wss?)://([^/?#]+)(.*)$").find(u) ?: return u
        val (scheme, host, rest) = m.destructured
        val b = if (scheme.startsWith("ws")) base.replaceFirst(Regex("^http"), "ws") else base
        return "$b/$host$rest"
    }
}
