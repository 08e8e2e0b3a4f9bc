package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

/**
 * Same callback as appTabSelect, bound to the given stack instance.
 */
fun appTabSelectFromMenu(stack: SnapshotStateList<Screen>): (Tab) -> Unit = { tab -> openTab(stack, tab) }
