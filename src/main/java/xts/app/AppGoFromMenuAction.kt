package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Builds the same callback as appGoAction over the given stack.
 */
fun appGoFromMenuAction(stack: SnapshotStateList<Screen>): (Screen) -> Unit = { screen -> go(stack, screen) }
