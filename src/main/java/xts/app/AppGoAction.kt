package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Binds the stack, so callers supply only the destination screen.
 */
fun appGoAction(stack: SnapshotStateList<Screen>): (Screen) -> Unit = { screen -> go(stack, screen) }
