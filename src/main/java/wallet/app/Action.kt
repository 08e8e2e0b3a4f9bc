/*
 * Pairs a label and icon with a click handler and a main flag; file-private.
 */
package wallet.app

import androidx.compose.ui.graphics.vector.ImageVector

private data class Action(val label: String, val icon: ImageVector, val main: Boolean, val onClick: () -> Unit)
