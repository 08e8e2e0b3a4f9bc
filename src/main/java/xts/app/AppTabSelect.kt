package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Binds the screen stack, so callers pass only the tab to open.
 */
fun appTabSelect(stack: SnapshotStateList<Screen>): (Tab) -> Unit = { tab -> openTab(stack, tab) }
