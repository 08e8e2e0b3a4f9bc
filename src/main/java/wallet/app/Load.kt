/*
 * Represents an account load as in progress, failed with a reason, or ready with state.
 */
package wallet.app

import xts.node.AccountState

sealed class Load {
    data object Loading : Load(); data class Failed(val why: String) : Load(); data class Ready(val state: AccountState) : Load()
}
