package wallet.app

import R0.f_2

/**
 * File-private, so it is visible only within this file.
 */
private data class Action(val label: String, val icon: f_2, val main: Boolean, val onClick: () -> Unit)
