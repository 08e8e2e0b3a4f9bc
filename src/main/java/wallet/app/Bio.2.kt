package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity

@Composable
fun FingerButton(
    walletId: String,
    walletName: String,
    onSecret: (String) -> Unit,
    onProblem: (String) -> Unit,
) {
    val activity = LocalContext.current as FragmentActivity
    // Nothing is drawn when fingerprint unlock is off for this wallet or the device cannot use it.
    if (!Fingers.store.isOn(walletId)) return
    if (!fingerprintAvailable(activity)) return
    // Keyed on walletId, so the automatic prompt is tried once per wallet rather than on every
    // recomposition.
    LaunchedEffect(walletId) {
        if (Fingers.store.fingerFirst(walletId) && Fingers.mayAutoAsk(walletId)) {
            Fingers.store.unlock(activity, walletId, walletName, onSecret, onProblem)
        }
    }
    Secondary(tr(R.string.bio_use_fingerprint)) {
        Fingers.store.unlock(activity, walletId, walletName, onSecret, onProblem)
    }
}
