/*
 * Runs the whole Messages tab for one wallet, using a single view state that MessagesScreen
 * switches between the conversation list, a chat thread, new chat and new group, group members,
 * settings, switching on and off, linking, and moving history to or from another device. Most work
 * happens in suspend helpers that are handed this file's MutableState values and write their
 * outcome back into them, such as busy, problem, step or view. Screens read the shared
 * Messaging.state on each composition, so the list, threads and float follow the messaging loop's
 * updates. Coroutines that must outlive a page run on Chain.work; the others run on the page's own
 * scope and stop when the page leaves. MessagingAsk is separate: it is drawn over any screen when
 * the key gate asks for the wallet's PIN or password.
 */
package wallet.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import alneza.Contacts
import xts.app.ChatBubbleItem
import xts.app.ChatItemKey
import xts.app.LastLedgerDescending
import xts.app.MoveOutSendWifi
import xts.app.OpenChatReset
import xts.app.addMemberList
import xts.app.approveSecret
import xts.app.checkNewMessageRecipient
import xts.app.createGroupAndOpen
import xts.app.linkMessaging
import xts.app.memberCanAdd
import xts.app.moveInAttempt
import xts.app.moveInPickFile
import xts.app.moveOutExportKeys
import xts.app.moveOutHistory
import xts.app.moveOutShareFile
import xts.app.removeMemberFromChat
import xts.app.sendChatFile
import xts.app.sendChatMessage
import xts.app.sendChatPhoto
import xts.app.sendChatText
import xts.app.sendDiagnostics
import xts.app.switchOffWalletLink
import xts.app.switchOnMessaging
import xts.msg.Link
import xts.msg.MessagingPrefs
import xts.msg.Payer
import xts.node.Accounts
import xts.node.Entry
import xts.tx.Build
import xts.tx.Swap
import xts.vault.AddressBook
import xts.vault.Vault
import xts.vault.WrongPassword
import java.io.File
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Below this the messaging wallet's float is low: about two hundred messages. */
private const val LOW_FLOAT_DROPS = 100_000L

/**
 * Shown in place of the tab when the vault has no wallet at all.
 */
@Composable
private fun ColumnScope.composeAddWalletFirst() {
    Body(tr(R.string.messages_add_a_wallet_first))
}

@Composable
private fun LazyItemScope.composeListSpacer() {
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun RowScope.composeDeleteButton() {
    Text(tr(R.string.label_delete), color = bad)
}

@Composable
private fun RowScope.composeCancelButton() {
    Text(tr(R.string.label_cancel), color = link)
}

@Composable
private fun composeTakePictureLabel() {
    Text(tr(R.string.messages_take_a_picture), color = textC)
}

@Composable
private fun LazyItemScope.composeListGap() {
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun composeChooseFileLabel() {
    Text(tr(R.string.messages_choose_a_file), color = textC)
}

@Composable
private fun composeMessageLabel() {
    Text(tr(R.string.label_message), color = muted)
}

/** The Messages tab: conversations, a thread, new chat and group, switching on and off, settings and moving to a new device. */
@Composable
fun MessagesScreen(vault: Vault, currentId: String?, onBack: () -> Unit) {
    // The wallet whose id is currentId, or else the vault's first wallet; null only when the vault
    // has none. For example, currentId null with two wallets picks the first. The state is rebuilt
    // when currentId changes, and sub-views may replace its value with a freshly read wallet.
    val w = remember(currentId) { mutableStateOf(vault.wallets().firstOrNull { it.id == currentId } ?: vault.wallets().firstOrNull()) }
    // The view is remembered without a key, so it survives a change of currentId.
    val view = remember { mutableStateOf(View.LIST) }
    // The conversation key that CHAT and MEMBERS show: a peer address, or a group key starting
    // with "g:".
    val peer = remember { mutableStateOf("") }
    val wallet = w.value
    val toList = { view.value = View.LIST }
    // Here, not on the switch-on page: that page is gone before switching on asks for it.
    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // peer is set before the view changes, so ChatView is first composed with the new peer.
    val open: (String) -> Unit = { peer.value = it; view.value = View.CHAT }
    // Enabled only away from the list, so back inside the tab returns to the list, and on the list
    // it falls through to outer handling.
    BackHandler(view.value != View.LIST) { toList() }
    when {
        // The branches are checked in order: no wallet comes first, then switch-on comes before
        // any other view. Every later view therefore runs only for a wallet whose messaging is set
        // up. An unknown or LIST view falls to the conversation list.
        wallet == null -> Page(tr(R.string.label_messages), onBack) { composeAddWalletFirst() }
        // Read through Messaging.state, which switching on or off changes, so the view follows isSetUp.
        !(Messaging.state.walletId == wallet.id || Messaging.isSetUp(wallet.id)) || view.value == View.SWITCH_ON -> SwitchOnView(vault, w, view, askNotify, onBack)
        // LINK is reached only from the list's link button, once needsLink has come back true.
        view.value == View.LINK -> LinkView(vault, w, view)
        view.value == View.CHAT -> ChatView(peer.value, toList) { view.value = View.MEMBERS }
        view.value == View.NEW -> NewChatView(open, toList)
        view.value == View.NEW_GROUP -> NewGroupView(open, toList)
        view.value == View.MEMBERS -> MembersView(peer.value) { view.value = View.CHAT }
        view.value == View.SETTINGS -> MessagingSettingsView(vault, wallet, view)
        view.value == View.SWITCH_OFF -> SwitchOffView(vault, wallet, toList)
        view.value == View.MOVE_OUT -> MoveOutView(vault, wallet, toList)
        view.value == View.MOVE_IN -> MoveInView(wallet, toList)
        else -> ChatListView(vault, wallet, view, open, onBack)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatListView(vault: Vault, wallet: Vault.Wallet, view: MutableState<View>, open: (String) -> Unit, onBack: () -> Unit) {
    // Snapshot of the shared messaging state. Reading it here makes the list recompose when the
    // messaging loop replaces it.
    val s = Messaging.state
    // False until the check returns, so the link warning never flashes while the ledger is being
    // asked. It is reset for each wallet.
    val needsLink = remember(wallet.id) { mutableStateOf<Boolean?>(false) }
    val deleting = remember { mutableStateOf<String?>(null) }
    // Messaging.needsLink may answer null. Only a true answer shows the warning and the link
    // button.
    LaunchedEffect(wallet.id) { needsLink.value = Messaging.needsLink(wallet) }
    // Lines are grouped by canonical peer, so two spellings of one address share one row. For each
    // peer the final line in s.lines order is kept as its preview.
    val last = s.lines.groupBy { Messaging.canon(it.peer) }.mapValues { it.value.last() }
    // Peers with lines are joined by every group key, including groups that have no lines yet.
    // distinct keeps one row for a group that has both. The result is ordered by
    // LastLedgerDescending built from last.
    val peers = (last.keys + s.groups.map { it.key }).distinct().sortedWith(LastLedgerDescending(last))
    Page(tr(R.string.label_messages), onBack, sub = tr(R.string.messages_messaging_x, wallet.name)) {
        if (s.status.isNotEmpty()) Body(s.status)
        if (needsLink.value == true) Notice(tr(R.string.messages_x_isn_t_linked_to_its, wallet.name), Tone.WARN)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(tr(R.string.label_message)) { view.value = View.NEW }
            Chip(tr(R.string.messages_new_group)) { view.value = View.NEW_GROUP }
            Chip(tr(R.string.label_settings)) { view.value = View.SETTINGS }
        }
        if (peers.isEmpty()) Body(tr(R.string.messages_no_conversations_yet_messages_you_send))
        else Body(tr(R.string.messages_press_and_hold_a_conversation_to), size = 13)
        for (p in peers) {
            // Null for a group that has no messages yet; the card then shows only the name.
            val line = last[p]
            // A count above zero makes the name bold and is also shown as a number.
            val unread = s.unreadFrom(p)
            Card {
                // A long press only marks the conversation for the delete dialog below; a plain
                // tap opens it.
                Column(Modifier.fillMaxWidth().combinedClickable(onLongClick = { deleting.value = p }) { open(p) }) {
                    Text(chatName(p), color = textC, fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.Normal)
                    line?.let { Text(it.text, color = muted, maxLines = 1) }
                    if (unread > 0) Text(unread.toString(), color = accent)
                }
            }
        }
        // The echo chat is opened first and the test text is sent after, so the reply lands in a
        // thread that is already open. A failed send leaves no note here.
        Secondary(tr(R.string.messages_test_xts_echo)) {
            open(MsgNet.ECHO_ADDRESS)
            // On the app's own scope: the list's ends when the chat opens, while the send may still wait for approval.
            Chain.work.launch { try { sendChatText(MsgNet.ECHO_ADDRESS, tr(R.string.mainactivity_xts_echo_test)) } catch (_: Exception) {} }
        }
        // Linking is offered only after needsLink has answered true.
        if (needsLink.value == true) Secondary(tr(R.string.messages_link_the_messaging_wallet)) { view.value = View.LINK }
    }
    // The dialog is shown while deleting holds a peer. Confirm deletes and then clears it; dismiss
    // and cancel only clear it.
    deleting.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            containerColor = panel,
            title = { Text(tr(R.string.messages_delete_this_conversation), color = textC) },
            text = { Body(tr(R.string.messages_delete_the_conversation_with_x, chatName(p))) },
            confirmButton = { androidx.compose.material3.TextButton({ Messaging.deleteChat(p); deleting.value = null }) { composeDeleteButton() } },
            dismissButton = { androidx.compose.material3.TextButton({ deleting.value = null }) { composeCancelButton() } },
        )
    }
}

/** A conversation's name: the group's, a known wallet's or contact's, or a short address. */
private fun chatName(p: String): String =
    Messaging.state.groups.firstOrNull { it.key == p }?.name ?: Messaging.names(p) ?: shortAddress(p)

/** The name of [address] among the user's wallets (first) and address book, or null when it is in neither. */
internal fun knownName(vault: Vault, book: AddressBook, address: String): String? {
    // Wallets come before the address book in the combined list, and the list is rebuilt on every
    // call.
    val known = vault.wallets().map { Contacts.Contact(it.name, it.address) } + book.all().map { Contacts.Contact(it.name, it.address) }
    // nameOrShort is consulted only for an address that isKnown accepts. Any other address gives
    // null, so callers choose their own fallback.
    return if (Contacts.isKnown(known, address)) Contacts.nameOrShort(known, address) else null
}

@Composable
private fun SwitchOnView(vault: Vault, w: MutableState<Vault.Wallet?>, view: MutableState<View>, askNotify: ActivityResultLauncher<String>, onBack: () -> Unit) {
    // MessagesScreen reaches this view only after its wallet == null branch, so w.value is
    // non-null here.
    val wallet = w.value!!
    val ctx = LocalContext.current
    val secret = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    Page(tr(R.string.messages_switch_on_messaging), onBack, sub = wallet.name) {
        Body(tr(R.string.messages_encrypted_messages_between_xrp_ledger_wallets))
        Body(tr(R.string.messages_each_message_costs_about_0_0005))
        SectionTitle(tr(R.string.messages_pay_for_messages_from))
        // The list's order matches the two options below: index 0 is SEPARATE and index 1 is MAIN.
        // The selected index is 0 for SEPARATE and 1 for anything else.
        val payers = listOf(Vault.MessagingPayer.SEPARATE, Vault.MessagingPayer.MAIN)
        Options(listOf(
            Option(tr(R.string.messages_separate_messaging_wallet_recommended), tr(R.string.messages_people_write_to_your_address_separate)),
            Option(tr(R.string.messages_this_wallet), tr(R.string.messages_people_write_to_your_address)),
        ), if (wallet.messagingPayer == Vault.MessagingPayer.SEPARATE) 0 else 1) {
            // The choice is saved and the wallet is re-read into w. That recomposes this page, so
            // the top-up block below appears or goes with the new payer.
            vault.setMessagingPayer(wallet.id, payers[it]); w.value = vault.wallet(wallet.id)
        }
        // A separate messaging wallet needs XRP before it can be linked.
        if (wallet.messagingPayer == Vault.MessagingPayer.SEPARATE) TopUp(vault, wallet)
        Body(tr(R.string.messages_moving_from_another_phone_switch_on))
        // The field asks for a PIN or a password depending on how the wallet is locked.
        SecretField(tr(if (wallet.pin) R.string.word_pin else R.string.messages_wallet_password), secret.value, wallet.pin) { secret.value = it }
        Problem(problem.value)
        if (busy.value) Busy(tr(R.string.messages_getting_ready))
        else Primary(tr(R.string.messages_switch_on), secret.value.isNotEmpty()) {
            // Any earlier error is cleared before the new try starts.
            busy.value = true; problem.value = null
            // On the app's own scope: this page leaves as soon as messaging starts, and switching on must still finish.
            Chain.work.launch {
                // switchOnMessaging is handed w and view, so it can update the wallet and move the
                // tab on by itself.
                try { switchOnMessaging(secret.value, vault, ctx, askNotify, w, view) }
                catch (e: WrongPassword) { problem.value = tr(if (wallet.pin) R.string.messages_wrong_pin else R.string.messages_wrong_password) }
                catch (e: Exception) { problem.value = e.message ?: tr(R.string.messages_that_didn_t_work) }
                // Runs after both success and failure, so the button comes back if the page is
                // still shown.
                busy.value = false
            }
        }
    }
}

@Composable
private fun LinkView(vault: Vault, w: MutableState<Vault.Wallet?>, view: MutableState<View>) {
    // This scope is cancelled when the view leaves composition, so linking stops if the user
    // leaves the view.
    val scope = rememberCoroutineScope()
    val secret = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    Page(tr(R.string.messages_link_the_messaging_wallet), { view.value = View.LIST }) {
        SecretField(tr(R.string.messages_wallet_password), secret.value, w.value!!.pin) { secret.value = it }
        Problem(problem.value)
        if (busy.value) Busy(tr(R.string.messages_getting_ready))
        else Primary(tr(R.string.messages_link_x, w.value!!.name), secret.value.isNotEmpty()) {
            // Unlike switch-on, the earlier problem is not cleared here; a new failure replaces
            // it.
            busy.value = true
            scope.launch {
                // Any failure puts its message under the field, and busy is reset after either
                // outcome.
                try { linkMessaging(secret.value, vault, w, view) } catch (e: Exception) { problem.value = e.message }
                busy.value = false
            }
        }
    }
}

@Composable
private fun ChatView(peer: String, onBack: () -> Unit, onMembers: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val note = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<PhotoChoice?>(null) }
    val editing = remember { mutableStateOf(false) }
    // Group conversations are keyed with the "g:" prefix. They get a members chip and show sender
    // names on their bubbles.
    val isGroup = peer.startsWith("g:")
    // Lines are sorted by ledger index, and lines with no ledger yet (0 or less) go last as
    // Long.MAX_VALUE. For example, ledgers 90, 0 and 85 come out as 85, 90, 0. The sort is stable,
    // so pending lines keep their order among themselves.
    val lines = Messaging.state.lines.filter { Messaging.canon(it.peer) == Messaging.canon(peer) }.sortedWith(compareBy<Messaging.Line> { if (it.ledger > 0) it.ledger else Long.MAX_VALUE })
    // While this thread is on screen, Messaging.openChat names it. The returned OpenChatReset runs
    // its dispose when peer changes or the view leaves.
    DisposableEffect(peer) { Messaging.openChat = peer; OpenChatReset(peer) }
    // Runs on first show and again each time the thread's line count changes, so messages that
    // arrive while it is open are marked read.
    LaunchedEffect(lines.size) { Messaging.markRead(peer) }
    // The whole picked file is read into memory on the IO dispatcher. Its name is the last path
    // segment after its last '/', or "file" when there is none. A null stream or a read error
    // shows as a note.
    val file = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
                sendChatFile(peer, uri.lastPathSegment?.substringAfterLast('/') ?: "file", bytes)
            } catch (e: Exception) { note.value = tr(R.string.messages_couldn_t_read_that_file_x, e.message) }
        }
    }
    // The picture is copied to the fixed cache file "photo", overwriting the one before.
    // PhotoChoice.of then builds the size options from that copy.
    val picture = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                photo.value = withContext(Dispatchers.IO) {
                    val f = File(ctx.cacheDir, "photo")
                    ctx.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
                    PhotoChoice.of(f, uri.lastPathSegment?.substringAfterLast('/') ?: "photo.jpg")
                }
            } catch (e: Exception) { note.value = tr(R.string.messages_couldn_t_use_that_picture_x, e.message) }
        }
    }
    val toEdit = photo.value
    // While editing, the editor replaces the whole page. The return skips the thread until editing
    // finishes or is cancelled.
    if (toEdit?.source != null && editing.value) {
        // Finish offers the edited picture at every size again, keeping the size chosen.
        PhotoEditor(toEdit.source, { edited ->
            scope.launch {
                // PhotoChoice.of runs on the Default dispatcher, and editing ends only after the
                // new choice is in place.
                photo.value = withContext(Dispatchers.Default) { PhotoChoice.of(edited, toEdit.name) }.copy(chosen = toEdit.chosen)
                editing.value = false
            }
        }) { editing.value = false }
        return
    }
    // Only group threads get the members chip; a direct chat passes null.
    val members: (@Composable RowScope.() -> Unit)? = if (isGroup) { { Chip(tr(R.string.label_members)) { onMembers() } } } else null
    Page(chatName(peer), onBack, action = members) {
        Messaging.state.fileProgress?.let { Busy(it) }
        // The list's height is capped at 2000dp.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 2000.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items are keyed by line id through ChatItemKey, so bubbles keep their state when
            // lines are inserted or reordered.
            items(lines.size, key = ChatItemKey({ l: Messaging.Line -> l.id }, lines)) { i ->
                ChatBubbleItem(lines, i, isGroup) { a -> if (a.isEmpty()) null else Messaging.names(a) ?: shortAddress(a) }
            }
        }
        // Shows the preview of the chosen size. Each segment lists one option as its label, a line
        // break, then width×height.
        photo.value?.let { p ->
            val o = p.options[p.chosen]
            Image(o.preview, tr(R.string.messages_how_the_picture_will_look), Modifier.fillMaxWidth().heightIn(max = 240.dp))
            Segmented(p.options.map { "${it.label}\n${it.width}×${it.height}" }, p.chosen) { photo.value = p.copy(chosen = it) }
            if (p.source != null) Secondary(tr(R.string.messages_edit_picture)) { editing.value = true }
            // Send clears the pending picture first, then sends the p and o captured at this
            // composition. A failure shows as a note.
            ButtonPair(tr(R.string.messages_send_picture), tr(R.string.label_cancel), {
                photo.value = null
                scope.launch { try { sendChatPhoto(peer, p, o) } catch (e: Exception) { note.value = tr(R.string.messages_couldn_t_send_x, e.message) } }
            }) { photo.value = null }
        }
        note.value?.let { Problem(it) }
        PlainField(tr(R.string.label_message), text.value) { text.value = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(tr(R.string.messages_choose_a_file)) { file.launch("*/*") }
            Chip(tr(R.string.label_picture)) { picture.launch("image/*") }
        }
        // Send is enabled only for text that is not blank.
        Primary(tr(R.string.label_send), text.value.isNotBlank()) {
            // The text is trimmed and the field cleared before sending starts. sendChatMessage
            // gets note so it can report a failure.
            val d = text.value.trim(); text.value = ""
            scope.launch { sendChatMessage(peer, d, note) }
        }
    }
}

@Composable
private fun NewChatView(open: (String) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val to = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Page(tr(R.string.label_message), onBack) {
        PlainField(tr(R.string.label_to), to.value, monospace = true) { to.value = it }
        Problem(problem.value)
        // While busy, the button is replaced by a progress line.
        if (busy.value) Busy(tr(R.string.messages_checking_they_can_receive_messages))
        else Primary(tr(R.string.label_continue), to.value.isNotBlank()) {
            busy.value = true
            // busy, problem and to are handed to the helper, which clears busy and either opens
            // the chat or sets problem.
            scope.launch { checkNewMessageRecipient(open, to, problem, busy) }
        }
    }
}

@Composable
private fun NewGroupView(open: (String) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val addr = remember { mutableStateOf("") }
    // A state list, so each member added by the helper recomposes the page.
    val members = remember { mutableStateListOf<String>() }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    Page(tr(R.string.messages_new_group), onBack) {
        PlainField(tr(R.string.messages_group_name), name.value) { name.value = it }
        for (m in members) Text(chatName(m), color = textC)
        PlainField(tr(R.string.messages_add_a_member_address), addr.value, monospace = true) { addr.value = it }
        Problem(problem.value)
        // adding picks the busy text: checking a new member's address, or creating the group.
        if (busy.value) Busy(tr(if (adding.value) R.string.messages_checking_they_can_receive_messages else R.string.messages_creating_the_group))
        else {
            Secondary(tr(R.string.label_add), enabled = addr.value.isNotBlank()) {
                val a = addr.value.trim()
                // Duplicates are caught only by exact trimmed text, before any network check.
                if (a in members) problem.value = tr(R.string.messages_already_in_the_list)
                else { busy.value = true; adding.value = true; scope.launch { memberCanAdd(a, { members.add(it) }, addr, problem, busy) } }
            }
            Body(tr(R.string.messages_creating_the_group_sends_each_member))
            // The group can be created only once it has at least one member.
            Primary(tr(R.string.messages_create_group), members.isNotEmpty()) {
                busy.value = true; adding.value = false
                scope.launch { createGroupAndOpen(open, members, name, problem, busy) }
            }
        }
    }
}

@Composable
private fun MembersView(key: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val addr = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The group is looked up again on each composition, so it is null once the group is deleted.
    val group = Messaging.state.groups.firstOrNull { it.key == key }
    Page(tr(R.string.label_members), onBack, sub = group?.name) {
        if (group == null) Body(tr(R.string.messages_this_group_is_gone))
        group?.members?.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(chatName(m), Modifier.weight(1f), color = textC)
                // Every member except the user's own address gets a remove chip.
                if (m != Messaging.state.myAddress) Chip(tr(R.string.label_remove)) {
                    busy.value = true
                    // busy is cleared after either outcome, and a failure's message is shown
                    // below.
                    scope.launch { try { removeMemberFromChat(key, m) } catch (e: Exception) { problem.value = e.message }; busy.value = false }
                }
            }
        }
        PlainField(tr(R.string.messages_add_a_member_address), addr.value, monospace = true) { addr.value = it }
        Body(tr(R.string.messages_adding_someone_sends_them_the_group))
        Problem(problem.value)
        if (busy.value) Busy(tr(R.string.messages_updating_the_group))
        else Primary(tr(R.string.label_add), addr.value.isNotBlank()) {
            busy.value = true
            // The callback starts addMemberList on this same scope, so memberCanAdd does not wait
            // for the group update.
            scope.launch { memberCanAdd(addr.value.trim(), { a -> scope.launch { addMemberList(key, a) } }, addr, problem, busy) }
        }
    }
}

/** Puts XRP on [wallet]'s separate messaging wallet by a payment that the wallet signs; [onDone] after each try. */
@Composable
private fun TopUp(vault: Vault, wallet: Vault.Wallet, onDone: () -> Unit = {}) {
    // The amount starts at "1" XRP.
    var topUp by remember { mutableStateOf("1") }
    var topUpNote by remember { mutableStateOf<String?>(null) }
    PlainField(tr(R.string.label_amount), topUp, decimal = true, suffix = "XRP") { topUp = it }
    topUpNote?.let { Notice(it) }
    // Text that is not a number, or is zero or negative, gives null, and so does a failure in
    // Swap.drops. For example, "0" or "abc" gives null, while "1" is converted to drops. Only a
    // valid amount shows the sign button.
    val drops = topUp.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.let { runCatching { Swap.drops(it) }.getOrNull() }
    if (drops != null) {
        val label = tr(R.string.messages_top_up_from_x, wallet.name)
        // One signing step, labelled like the button, pays drops from the wallet's own address to
        // its messaging address.
        SignAndRun(vault, wallet.id, label, listOf(label to { Build.xrpPayment(wallet.address, wallet.messagingAddress, drops) })) { ok, why ->
            topUpNote = if (ok) null else why
            onDone()
        }
    }
}

@Composable
private fun MessagingSettingsView(vault: Vault, wallet: Vault.Wallet, view: MutableState<View>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The prefs are built once per composition and kept across wallet changes. The per-wallet
    // values come from p below.
    val prefs = remember { MessagingPrefs(DirFiles(ctx), KeystoreDevice(ctx)) }
    // Re-read whenever the wallet changes. Every edit below copies p, stores it and saves it at
    // once.
    var p by remember(wallet.id) { mutableStateOf(prefs.get(wallet.id)) }
    var seen by remember { mutableStateOf(false) }
    var receipt by remember { mutableStateOf<String?>(null) }
    val topUps = remember(wallet.id) { mutableStateListOf<Entry>() }
    // A counter whose only role is to rerun the effect below; TopUp bumps it after each try.
    var loads by remember { mutableStateOf(0) }
    // Reruns for a new wallet and after each top-up try, refreshing the float and the top-up list.
    LaunchedEffect(wallet.id, loads) {
        // On this (main) thread, as the messaging loop's own refresh: it rewrites Messaging.state.
        Messaging.refreshFloat()
        try {
            // Only the first page of the wallet's history is read, on the IO dispatcher.
            val page = withContext(Dispatchers.IO) { Chain.reader!!.history(wallet.address).first }
            // The list is cleared before refilling, so a reload never shows entries twice. If the
            // read fails, the previous list stays.
            topUps.clear(); topUps += page.filter { TopUps.isTopUp(it) }.map { TopUps.label(it) }
        } catch (_: Exception) {}
    }
    Page(tr(R.string.messages_messaging_settings), { view.value = View.LIST }, sub = wallet.name) {
        SectionTitle(tr(R.string.label_signing))
        // The selected index is signing.ordinal, and a tap maps back through Signing.entries. The
        // option order must therefore match the enum's order.
        Options(
            listOf(
                Option(tr(R.string.messages_ask_every_time), tr(R.string.messages_asks_each_time)),
                Option(tr(R.string.messages_ask_once_then_auto_sign), tr(R.string.messages_auto_sign_only_ever_signs_message)),
            ),
            p.signing.ordinal,
        ) { p = p.copy(signing = MessagingPrefs.Signing.entries[it]); prefs.set(wallet.id, p) }
        // Shown only when fingerprint unlock is on for this wallet.
        if (Fingers.store.isOn(wallet.id)) Body(tr(R.string.messages_your_x_or_fingerprint_for_each, tr(if (wallet.pin) R.string.word_pin else R.string.mainactivity_password)))
        SectionTitle(tr(R.string.messages_daily_auto_sign_limit))
        // The cap is shown in XRP from drops. For example, 2_500_000 drops shows as "2.5".
        var cap by remember { mutableStateOf((p.cap.capDrops / 1_000_000.0).toString()) }
        PlainField(tr(R.string.messages_daily_auto_sign_limit), cap, decimal = true, suffix = "XRP") { v ->
            cap = v
            // Only text that parses as a number is saved. For example, "1.5" becomes 1_500_000
            // drops; toLong drops any fraction of a drop. If the copy or the save throws, prefs
            // keep the old cap while the field shows the typed text.
            v.toDoubleOrNull()?.let { x ->
                try { p = p.copy(cap = p.cap.copy(capDrops = (x * 1_000_000).toLong())); prefs.set(wallet.id, p) } catch (_: Exception) {}
            }
        }
        SectionTitle(tr(R.string.messages_pay_for_messages_from))
        val separate = wallet.messagingPayer == Vault.MessagingPayer.SEPARATE
        Body(tr(R.string.messages_paid_from_x, if (separate) tr(R.string.mainactivity_x_s_messaging_wallet, wallet.name) else wallet.name))
        Body(tr(R.string.messages_to_change_who_pays_switch_messaging))
        // Nothing is shown until the float is known.
        Messaging.state.floatDrops?.let { drops ->
            Body(tr(R.string.messages_x_xrp_available, Accounts.formatXrp(drops)), textC)
            // For example, 99_999 drops warns, while 100_000 does not.
            if (drops < LOW_FLOAT_DROPS) Notice(tr(R.string.messages_the_float_is_low_top_it), Tone.WARN)
        }
        // Each top-up try bumps loads, which reloads the float and the top-up list above.
        if (separate) TopUp(vault, wallet) { loads++ }
        topUps.forEach { ActivityRow(it) }
        Secondary(tr(R.string.messages_move_messages_to_a_new_device)) { view.value = View.MOVE_OUT }
        Secondary(tr(R.string.messages_bring_keys_over)) { view.value = View.MOVE_IN }
        Secondary(tr(R.string.messages_switch_messaging_off), bad) { view.value = View.SWITCH_OFF }
        SectionTitle(tr(R.string.messages_sound_and_vibration))
        Body(tr(R.string.messagecheck_the_background_never_signs))
        Secondary(tr(R.string.messages_sound_vibration_and_a_pop_up)) { MessageCheck.soundSettings(ctx) }
        SectionTitle(tr(R.string.label_diagnostics))
        // Toggles the diagnostics text below.
        Secondary(tr(R.string.messages_show_what_messaging_sees)) { seen = !seen }
        if (seen) Body(Messaging.diagnostics(), size = 12)
        Secondary(tr(R.string.messages_send_to_xrpltokenservices_com)) {
            // receipt shows the send's result, or the error's message when the send fails.
            scope.launch { receipt = runCatching { sendDiagnostics(Messaging.diagnostics()) }.getOrElse { it.message } }
        }
        receipt?.let { Body(it, textC) }
    }
}

@Composable
private fun SwitchOffView(vault: Vault, wallet: Vault.Wallet, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Whether the wallet points at a messaging wallet on the ledger; null until the ledger answers.
    val linked = remember(wallet.id) { mutableStateOf<Boolean?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    // A non-null link means the wallet points at a messaging wallet. If the check fails, linked
    // stays null and the error is shown.
    LaunchedEffect(wallet.id) { try { linked.value = switchOffWalletLink(wallet) != null } catch (e: Exception) { problem.value = e.message ?: tr(R.string.messages_that_didn_t_work) } }
    // Switches messaging off, then reschedules the background check for whether any wallet still
    // has messaging set up, then returns to the list.
    val off = {
        Messaging.switchOff(wallet.id)
        MessageCheck.schedule(ctx, vault.wallets().any { Messaging.isSetUp(it.id) })
        onBack()
    }
    Page(tr(R.string.messages_switch_messaging_off_for_x, wallet.name), onBack) {
        Body(tr(R.string.messages_switching_off_deletes_this_phone_s))
        Body(tr(R.string.messages_x_s_published_messaging_key_stays, wallet.name))
        Problem(problem.value)
        // While linked is null the page only waits. When true, the link must be cleared by a
        // signed transaction, and off runs only if that succeeds. When false, the user switches
        // off directly.
        when (linked.value) {
            null -> Busy(tr(R.string.messages_getting_ready))
            true -> {
                Body(tr(R.string.messages_xts_first_unlinks_the_messaging_wallet))
                SignAndRun(vault, wallet.id, tr(R.string.messages_switch_off),
                    listOf(tr(R.string.messages_removing_the_link) to { Link.clear(wallet.address) })) { ok, why ->
                    if (ok) off() else problem.value = why
                }
            }
            false -> Primary(tr(R.string.messages_switch_off)) { off() }
        }
    }
}

/** A code for the other phone: its QR, when the code fits in one, and the code itself to copy. */
@Composable
private fun CodeQr(code: String) {
    // The bitmap is built once per code. Any failure shows no image, and the code text below is
    // still shown.
    remember(code) { runCatching { qrBitmap(code) }.getOrNull() }?.let { Image(it, code, Modifier.fillMaxWidth()) }
    AddressLine(code, size = 10)
}

@Composable
private fun MoveOutView(vault: Vault, wallet: Vault.Wallet, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val days = remember { mutableStateOf(30) }
    // Holds a progress text while set. Only a String value is shown as busy.
    val busy = remember { mutableStateOf<Any?>(null) }
    // 1 is the start. The helpers may move it to 2 (the Wi-Fi code is shown) or 4 (history codes
    // page by page).
    val step = remember { mutableStateOf(1) }
    val code = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val secret = remember { mutableStateOf("") }
    val keyCode = remember { mutableStateOf("") }
    val pages = remember { mutableStateOf(listOf<String>()) }
    val page = remember { mutableStateOf(0) }
    Page(tr(R.string.messages_move_messages_to_a_new_device), onBack, sub = wallet.name) {
        // Step 4 replaces the whole page. return@Page skips everything below it.
        if (step.value == 4) {
            // The history, one code at a time, newest first.
            val c = pages.value[page.value]
            SectionTitle(tr(R.string.messages_message_history_code_x_of_x, page.value + 1, pages.value.size))
            CodeQr(c)
            // Paging goes forward only; the last code shows no next button.
            if (page.value + 1 < pages.value.size) Primary(tr(R.string.messages_next_code)) { page.value++ }
            // Going back to step 1 leaves pages as they are; the next history export replaces
            // them.
            Secondary(tr(R.string.messages_stop_here)) { step.value = 1 }
            return@Page
        }
        Body(tr(R.string.messages_on_the_new_phone_messages_bring))
        SectionTitle(tr(R.string.messages_1_the_key_code))
        // The secret is asked for only until a key code exists. After that, the code is shown
        // instead.
        if (keyCode.value.isEmpty()) {
            SecretField(tr(if (wallet.pin) R.string.word_pin else R.string.messages_wallet_password), secret.value, wallet.pin) { secret.value = it }
            Secondary(tr(R.string.messages_messaging_key_transfer_code), enabled = secret.value.isNotEmpty()) {
                problem.value = null
                scope.launch {
                    try { moveOutExportKeys(secret.value, vault, wallet, keyCode, step) }
                    catch (e: WrongPassword) { problem.value = tr(if (wallet.pin) R.string.messages_wrong_pin else R.string.messages_wrong_password) }
                    catch (e: Exception) { problem.value = e.message ?: tr(R.string.messages_that_didn_t_work) }
                    // The typed secret is cleared after either outcome.
                    secret.value = ""
                }
            }
        } else {
            CodeQr(keyCode.value)
            Body(tr(R.string.messages_scan_this_first_then_the_message))
        }
        SectionTitle(tr(R.string.messages_next_your_messages))
        // The field keeps what is typed, so it can be cleared; days follows it whenever it reads as a number.
        val daysText = remember { mutableStateOf(days.value.toString()) }
        // Text that is not a number, such as an empty field, leaves days at its last value.
        PlainField(tr(R.string.messages_how_far_back), daysText.value, numeric = true) { v -> daysText.value = v; v.toIntOrNull()?.let { days.value = it } }
        Problem(problem.value)
        (busy.value as? String)?.let { Busy(it) }
        done.value?.let { Notice(it) }
        // At step 2 the Wi-Fi code replaces the Wi-Fi button; nothing is shown until code is set.
        if (step.value == 2) code.value?.let { c -> SectionTitle(tr(R.string.messages_wi_fi_transfer_code)); AddressLine(c) }
        else Primary(tr(R.string.messages_over_wi_fi_recommended)) {
            problem.value = null; busy.value = tr(R.string.messages_getting_ready)
            scope.launch { MoveOutSendWifi(wallet, days, busy, step, code, done, problem).run() }
        }
        // The QR and file options are hidden while the Wi-Fi transfer code is up.
        if (step.value != 2) {
            Secondary(tr(R.string.messages_as_qr_codes_slow_no_attachments)) {
                problem.value = null
                scope.launch { moveOutHistory(wallet, days, pages, page, step, problem) }
            }
            Secondary(tr(R.string.messages_export_to_a_file)) {
                problem.value = null; busy.value = tr(R.string.messages_getting_ready)
                scope.launch { moveOutShareFile(wallet, ctx, days, busy, problem) }
            }
        }
    }
}

@Composable
private fun MoveInView(wallet: Vault.Wallet, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf<String?>(null) }
    val keysIn = remember { mutableStateOf(false) }
    val total = remember { mutableStateOf(0) }
    // The numbers of the history codes taken in so far; moveInAttempt fills this with total and
    // added.
    val codes = remember { mutableStateOf(setOf<Int>()) }
    val added = remember { mutableStateOf(0) }
    // Each note is paired with its outcome: true shows as good, false as a warning.
    val notes = remember { mutableStateOf(listOf<Pair<Boolean, String>>()) }
    val attempt = remember { mutableStateOf(0) }
    val scanning = remember { mutableStateOf(false) }
    // Holds the picked uri while the file is read. moveInPickFile gets it, so it can clear it.
    val reading = remember { mutableStateOf<Any?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { reading.value = uri; scope.launch { moveInPickFile(wallet, ctx, uri, keysIn, notes, reading) } }
    }
    Page(tr(R.string.messages_bring_keys_over), onBack, sub = wallet.name) {
        Body(tr(R.string.messages_on_the_old_phone_messages_settings))
        PlainField(tr(R.string.vaultmove_code), text.value, monospace = true) { text.value = it }
        for ((ok, n) in notes.value) Notice(n, if (ok) Tone.GOOD else Tone.WARN)
        // A fresh scanner after each attempt takes the next code.
        if (scanning.value) key(attempt.value) {
            // Codes seen while busy is set are ignored. A code the camera sees many times in a row
            // therefore starts only one attempt.
            QrScanner { c -> if (busy.value == null) { busy.value = tr(R.string.messages_getting_ready); scope.launch { moveInAttempt(c.trim(), wallet, busy, keysIn, total, codes, added, notes, attempt) } } }
        }
        if (reading.value != null) Busy(tr(R.string.messages_reading_the_file))
        else busy.value?.let { Busy(it) } ?: Primary(tr(R.string.label_continue), text.value.isNotBlank()) {
            busy.value = tr(R.string.messages_getting_ready)
            scope.launch { moveInAttempt(text.value.trim(), wallet, busy, keysIn, total, codes, added, notes, attempt) }
        }
        Secondary(tr(R.string.label_scan)) { scanning.value = !scanning.value }
        Secondary(tr(R.string.messages_import_a_file_instead)) { pick.launch("*/*") }
    }
}

/** The key gate's question, over any screen: the wallet's PIN or password gives the messaging key, or the user declines. */
@Composable
fun MessagingAsk(vault: Vault, ask: Messaging.Ask) {
    // Looked up for each new ask; null when the asking wallet is no longer in the vault.
    val wallet = remember(ask) { vault.wallets().firstOrNull { it.id == ask.walletId } }
    val secret = remember(ask) { mutableStateOf("") }
    val problem = remember(ask) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Starts from the answer's own state, so an ask that is already answered shows nothing.
    val answered = remember(ask) { mutableStateOf(ask.answer.isCompleted) }
    // The dialog's own window has a themed context; the fingerprint prompt needs the activity.
    val activity = LocalContext.current
    if (answered.value) return
    // The typed PIN or password, or the one the fingerprint gives back, opens the key.
    fun approve(typed: String) {
        // With no wallet there is nothing to unlock, so the ask is declined.
        val w = wallet ?: return Messaging.decline()
        scope.launch {
            try {
                // The secret opens the wallet on the Default dispatcher. Payer.key then picks the
                // key according to the wallet's messaging payer.
                val key = withContext(Dispatchers.Default) { Payer.key(approveSecret(vault, w, typed), w.messagingPayer) }
                // Completing the answer hands the key back to the waiting gate, and answered hides
                // the dialog.
                ask.answer.complete(key)
                answered.value = true
            } catch (e: WrongPassword) {
                problem.value = tr(if (w.pin) R.string.messages_wrong_pin else R.string.messages_wrong_password)
            } catch (e: Vault.TryLater) {
                // The message shows how long until another try is allowed, from e.untilMillis.
                problem.value = tr(R.string.messages_too_many_wrong_tries_try_again, minutesText(e.untilMillis))
            }
        }
    }
    // Dismissing the dialog declines the ask, the same as Reject.
    AlertDialog(
        onDismissRequest = { Messaging.decline() },
        containerColor = panel,
        title = { Text(tr(R.string.messages_approve_messaging), color = textC) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The gate's reason is shown only when the ask carries one.
                ask.why?.let { Body(tr(R.string.messages_xts_asks_because_x, it)) }
                SecretField(tr(if (wallet?.pin == true) R.string.word_pin else R.string.messages_wallet_password), secret.value, wallet?.pin == true) { secret.value = it }
                Problem(problem.value)
                // The fingerprint option needs a known wallet, and its errors appear in the same
                // problem line.
                wallet?.let { w ->
                    CompositionLocalProvider(LocalContext provides activity) { FingerButton(w.id, w.name, { approve(it) }) { problem.value = it } }
                }
            }
        },
        confirmButton = {
            TextButton(tr(R.string.label_approve), null) { approve(secret.value) }
        },
        dismissButton = { TextButton(tr(R.string.label_reject), null) { Messaging.decline() } },
    )
}
