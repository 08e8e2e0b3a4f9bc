package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Builds the same callback as appGoAction over the given stack.
 */
fun appGoFromMenuAction(stack: SnapshotStateList<Screen>): (Screen) -> Unit = { screen -> go(stack, screen) }
