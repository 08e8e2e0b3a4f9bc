package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Binds the stack, so the home action needs no arguments.
 */
fun appHomeAction(stack: SnapshotStateList<Screen>): () -> Unit = { home(stack) }
