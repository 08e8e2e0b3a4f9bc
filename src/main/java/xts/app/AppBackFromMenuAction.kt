package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Same callback as appBackAction; the activity is captured with the stack.
 */
fun appBackFromMenuAction(stack: SnapshotStateList<Screen>, activity: MainActivity): () -> Unit = { back(stack, activity) }
