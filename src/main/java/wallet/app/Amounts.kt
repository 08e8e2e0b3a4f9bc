package wallet.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// whether amounts are hidden, shared across screens and remembered between runs
// in the "xts-ui" preferences
object Amounts {
    private var loaded = false
    var hidden by mutableStateOf(false); private set
    fun load(ctx: Context) {
        // Preferences are read once per process; later calls keep the in-memory value, including
        // toggles.
        if (loaded) return
        hidden = ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).getBoolean("hideAmounts", false); loaded = true
    }
    fun toggle(ctx: Context) {
        hidden = !hidden
        // apply() writes in the background; the new value shows immediately.
        ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).edit().putBoolean("hideAmounts", hidden).apply()
    }
}
