package xts.app

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import xts.vault.Vault
import wallet.app.*

// Turn messaging on, go back to the list, schedule message checks and
// ask for permission to notify when it isn't granted yet.
internal suspend fun switchOnMessaging(
    s: String,
    vault: Vault,
    ctx: Context,
    askNotify: ActivityResultLauncher<String>,
    w: MutableState<Vault.Wallet?>,
    view: MutableState<View>,
) {
    // Throws if no wallet is selected, before anything changes.
    Messaging.switchOn(vault, w.value!!, s)
    view.value = View.LIST
    MessageCheck.schedule(ctx, true)
    // Notification permission is only requested at runtime from API 33 on.
    if (!MessageCheck.canNotify(ctx) && Build.VERSION.SDK_INT >= 33)
        askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
}
