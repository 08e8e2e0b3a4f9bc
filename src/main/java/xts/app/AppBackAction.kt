package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Captures the activity as well, since back takes it with the stack.
 */
fun appBackAction(stack: SnapshotStateList<Screen>, activity: MainActivity): () -> Unit = { back(stack, activity) }
