package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Same callback as appHomeAction; takes no arguments once the stack is bound.
 */
fun appHomeFromMenuAction(stack: SnapshotStateList<Screen>): () -> Unit = { home(stack) }
