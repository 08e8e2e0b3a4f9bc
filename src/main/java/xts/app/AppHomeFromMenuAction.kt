package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Same callback as appHomeAction; takes no arguments once the stack is bound.
 */
fun appHomeFromMenuAction(stack: SnapshotStateList<Screen>): () -> Unit = { home(stack) }
