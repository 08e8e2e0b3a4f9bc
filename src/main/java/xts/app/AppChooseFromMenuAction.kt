package xts.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import wallet.app.*

/**
 * Same callback as appChooseAction; only the wallet id is passed later.
 */
fun appChooseFromMenuAction(prefs: SharedPreferences, current: MutableState<String?>): (String) -> Unit =
    { id -> choose(prefs, current, id) }
