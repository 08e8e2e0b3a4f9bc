package wallet.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xts.node.AccountState
import xts.node.Accounts
import xts.node.NodeError
import xts.node.NodeOffline

@Composable
fun BalanceLine(address: String) {
    val generation = Chain.generation
    // Keyed on address and generation, so a change to either resets the line to Loading and drops
    // the previous account's result.
    var load by remember(address, generation) { mutableStateOf<Load>(Load.Loading) }
    // Shares those keys, so a new address or generation cancels the read in flight before starting
    // another.
    LaunchedEffect(address, generation) { load = readAccount(address) }
    // Failed always shows "offline" here. Its message is not displayed by this line.
    val (label, color) = when (val current = load) {
        Load.Loading -> "…" to muted
        is Load.Failed -> "offline" to bad
        is Load.Ready -> when (val state = current.state) {
            is AccountState.NotActivated ->
                tr(R.string.chain_not_activated) to muted
            is AccountState.Active ->
                "${Accounts.formatXrp(state.balanceDrops)} XRP" to textC
        }
    }
    Text(label, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** Shown only off mainnet. */
@Composable
fun NetworkBadge() {
    if (!Chain.network.isTest) return
    Text(
        tr(R.string.chain_x_test_network_no_real_value,
            Chain.network.label.uppercase()),
        modifier = Modifier
            .background(warn, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = bg,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Reads the account off the main thread; node failures become [Load.Failed]. */
suspend fun readAccount(address: String): Load = try {
    // The node read runs on the IO dispatcher, keeping it off the composition thread.
    val state = withContext(Dispatchers.IO) { Chain.reader!!.read(address) }
    Load.Ready(state)
} catch (offline: NodeOffline) {
    // A missing message becomes empty, and trim removes whitespace left at either end of the
    // formatted text.
    Load.Failed(
        tr(R.string.chain_can_t_reach_the_x_node, Chain.network.label,
            offline.message ?: "").trim(),
    )
} catch (e: NodeError) {
    Load.Failed(
        tr(R.string.chain_the_x_node_answered_x, Chain.network.label, e.message),
    )
}
