package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Captures the activity as well, since back takes it with the stack.
 */
fun appBackAction(stack: SnapshotStateList<Screen>, activity: MainActivity): () -> Unit = { back(stack, activity) }
