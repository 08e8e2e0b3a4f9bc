package xts.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import wallet.app.*

/**
 * Binds preferences and current-selection state; callers pass only a wallet id.
 */
fun appChooseAction(prefs: SharedPreferences, current: MutableState<String?>): (String) -> Unit =
    { id -> choose(prefs, current, id) }
