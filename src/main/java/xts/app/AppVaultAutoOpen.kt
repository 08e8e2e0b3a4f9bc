package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import wallet.app.*

// Opens the vault tab when vault changes are pending and the vault screen is not already on top.
fun appVaultAutoOpen(stack: SnapshotStateList<Screen>) {
    val vaultPending = Vaults.incoming != null || Vaults.changed.isNotEmpty()
    // Reads stack[0], so the stack must not be empty when called.
    if (vaultPending && stack[0] != Screen.Vault) openTab(stack, Tab.VAULT)
}
