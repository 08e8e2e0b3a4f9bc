/*
 * Creates a group from the trimmed name and a list copy of members, then opens it or stores a
 * translated failure in problem; busy is reset in every case.
 */
package xts.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import alneza.TxSigner
import wallet.app.*

suspend fun createGroupAndOpen(
    onOpen: (String) -> Unit,
    members: SnapshotStateList<String>,
    name: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val created: String =
            Messaging.createGroup(name.value.trim(), members.toList())
        onOpen(created)
    } catch (e: TxSigner.Declined) {
        // Declined is matched before the general Exception branch, so a cancelled signature gets
        // its own message.
        problem.value = tr(R.string.messages_not_created_you_cancelled)
    } catch (e: Exception) {
        problem.value = tr(R.string.messages_couldn_t_create_the_group_x, e.message)
    } finally {
        busy.value = false
    }
}
