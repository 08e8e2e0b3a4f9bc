package wallet.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xts.scan.Scanned
import xts.scan.Scanner
import xts.vault.AddressBook
import xts.vault.Vault

/**
 * The address book: a list of saved contacts with a form to add, edit and
 * delete them.
 *
 * When [onMessage] is set, the edit form offers a button that hands the
 * contact's address to it.
 */
@Composable
fun AddressBookScreen(
    book: AddressBook,
    onBack: () -> Unit,
    onMessage: ((String) -> Unit)? = null,
) {
    // Non-null means the form is open on that contact.
    var editing by remember { mutableStateOf<AddressBook.Contact?>(null) }
    var adding  by remember { mutableStateOf(false) }

    // Bumped when the form closes so the list below re-reads the book.
    var rev by remember { mutableIntStateOf(0) }
    // The book is read only when rev changes, not on every recomposition, so changes made outside
    // the form show up only after it closes.
    val contacts = remember(rev) { book.all() }

    if (adding || editing != null) {
        // Back, save and delete all end here, so each one closes the form and bumps rev to refresh
        // the list.
        val close: () -> Unit = { adding = false; editing = null; rev++ }
        BackHandler { close() }
        ContactForm(
            book      = book,
            contact   = editing,
            onBack    = close,
            onMessage = onMessage,
            onSaved   = { close() },
        )
        // While the form is open, nothing below is composed.
        return
    }

    // This is remembered after the early return, so it is dropped while the form is open and
    // starts empty again when the list comes back.
    var filter by remember { mutableStateOf("") }

    Page(
        title  = tr(R.string.addressbook_address_book),
        onBack = onBack,
        action = {
            SmallPrimary(label = "Add", icon = Ico.plus, onClick = { adding = true })
        },
    ) {
        if (contacts.isEmpty()) {
            Body(tr(R.string.addressbook_no_saved_addresses_yet_add_one))
        } else {
            // The search field only shows once there are more than three contacts.
            if (contacts.size > 3) {
                SearchField(filter, onChange = { filter = it })
            }

            // Tags are matched on their decimal digits, so "12" also finds tag 3120. Name, address
            // and note are matched without regard to case.
            val q = filter.trim().lowercase()
            val shown = if (q.isEmpty()) contacts else contacts.filter { c ->
                c.name.lowercase().contains(q) ||
                    c.address.lowercase().contains(q) ||
                    (c.tag?.toString()?.contains(q) == true) ||
                    c.note.lowercase().contains(q)
            }

            if (shown.isEmpty()) {
                // Shows the filter as typed, not the trimmed, lowercased query.
                Body(tr(R.string.addressbook_nothing_matches_x, filter), muted, 14)
            } else {
                ContactList(
                    contacts = shown,
                    onPick   = { c -> editing = c },
                )
            }
        }
    }
}

/**
 * The form behind adding and editing. [AddressBook.add] and [AddressBook.update]
 * reject duplicates and invalid input; their errors are shown under the fields.
 */
@Composable
fun ContactForm(
    book: AddressBook,
    contact: AddressBook.Contact?,
    onBack: () -> Unit,
    /** Prefill for a new contact. */
    initialAddress: String = "",
    initialTag: Long? = null,
    /** When non-null, an existing contact gets a button that passes its address here. */
    onMessage: ((String) -> Unit)? = null,
    /** Called with the saved contact, or with `null` once it was deleted. */
    onSaved: (AddressBook.Contact?) -> Unit,
) {
    // The fields below are seeded once from the contact and are not reset if a different contact
    // is passed while the form stays composed.
    val isNew = contact == null

    var name by remember { mutableStateOf(contact?.name ?: "") }
    var addr by remember { mutableStateOf(contact?.address ?: initialAddress) }
    // An existing contact's tag wins over initialTag; with neither, the field starts empty.
    var tagT by remember { mutableStateOf(contact?.tag?.toString() ?: (initialTag?.toString() ?: "")) }
    var note by remember { mutableStateOf(contact?.note ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }

    Page(
        if (isNew) tr(R.string.addressbook_save_an_address) else tr(R.string.addressbook_edit_address),
        onBack,
    ) {
        if (scanning) {
            // A scanned payment code fills in the address and, if it has one, the tag.
            QrScanner { text ->
                when (val s = Scanner.scan(text)) {
                    is Scanned.Payment -> {
                        // A payment code without a tag leaves the current tag untouched rather
                        // than clearing it.
                        addr = s.to
                        s.tag?.let { tagT = it.toString() }
                        error = null
                    }
                    else -> error = tr(R.string.addressbook_that_qr_code_isn_t_an)
                }
                // The scanner closes after any result, whether it matched or not, so a bad code
                // leaves the error showing over the form.
                scanning = false
            }
            Secondary(tr(R.string.addressbook_cancel_scan)) { scanning = false }
            // While scanning, the form fields and buttons are not shown.
            return@Page
        }

        PlainField(tr(R.string.label_name), name) { name = it; error = null }

        // The address is stored trimmed on every keystroke, so saved addresses never carry
        // surrounding spaces.
        PlainField(tr(R.string.label_address), addr, true) { addr = it.trim(); error = null }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(tr(R.string.label_scan), Ico.scan) { scanning = true }
        }

        // Known exchange addresses need a destination tag; warn while it is empty.
        val exchange = Chain.exchangeName(addr.trim())
        if (exchange != null) {
            if (tagT.isEmpty()) {
                Notice(tr(R.string.addressbook_this_is_a_known_exchange_address, exchange), Tone.WARN)
            }
        }

        // Only digits are kept, at most ten of them.
        PlainField(tr(R.string.addressbook_destination_tag_exchanges_give_you_one), tagT, true) { v ->
            tagT = v.filter { it.isDigit() }.take(10)
            error = null
        }

        PlainField(tr(R.string.addressbook_note_only_on_this_device), note) { note = it }

        Problem(error)

        Primary(tr(R.string.label_save)) {
            try {
                // An empty field means no tag, not zero.
                val t = tagT.takeIf { it.isNotEmpty() }?.toLongOrNull()
                // Typing cannot produce an unparseable tag, but prefill and scanning set the text
                // directly, so it is checked here.
                if (tagT.isNotEmpty() && t == null) {
                    throw AddressBook.Invalid(tr(R.string.addressbook_a_tag_is_a_whole_number))
                }

                val saved = if (contact == null) {
                    book.add(name, addr, t, note)
                } else {
                    // The copy keeps the contact's id, so update can match it, and the same value
                    // is passed to onSaved.
                    val u = contact.copy(name = name, address = addr, tag = t, note = note)
                    book.update(u)
                    u
                }

                // Reached only when add or update did not throw; on an error the form stays open
                // with the message shown. Other exceptions are not caught here.
                onSaved(saved)
            } catch (e: AddressBook.Duplicate) {
                // The duplicate names the contact that already holds this entry.
                error = tr(R.string.addressbook_already_saved_as_x, e.existing.name)
            } catch (e: AddressBook.Invalid) {
                error = e.message
            }
        }

        if (contact != null && onMessage != null) {
            Secondary(tr(R.string.addressbook_message_x, contact.name)) { onMessage(contact.address) }
        }

        // Deleting only makes sense once there is something to delete.
        if (contact != null) {
            Secondary(tr(R.string.label_delete), bad) {
                book.remove(contact.id)
                // A null result tells the caller the contact is gone.
                onSaved(null)
            }
        }
    }
}

/**
 * The saved contacts in one card, separated by dividers. Tapping a row hands
 * its contact to [onPick].
 */
@Composable
fun ContactList(
    contacts: List<AddressBook.Contact>,
    onPick: (AddressBook.Contact) -> Unit,
) {
    ListCard {
        contacts.forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider(color = line)
            ContactRow(
                name    = c.name,
                address = c.address,
                tag     = c.tag,
                note    = c.note,
                mine    = false,
                onClick = { onPick(c) },
            )
        }
    }
}

/**
 * Where to send: your other wallets first, then the address book.
 */
@Composable
fun DestinationPicker(
    vault: Vault,
    book: AddressBook,
    /** the wallet to leave out of the list */
    exceptWallet: String,
    onWallet: (Vault.Wallet) -> Unit,
    onContact: (AddressBook.Contact) -> Unit,
) {
    // Both lists are read once, when the picker enters composition, and do not refresh while it
    // stays shown.
    val wallets  = remember { vault.wallets().filter { it.id != exceptWallet } }
    val contacts = remember { book.all() }

    if (wallets.isNotEmpty()) {
        SectionTitle(tr(R.string.addressbook_my_wallets))
        ListCard {
            wallets.forEachIndexed { i, w ->
                if (i > 0) HorizontalDivider(color = line)
                ContactRow(
                    name    = w.name,
                    address = w.address,
                    tag     = null,
                    note    = "",
                    mine    = true,
                    onClick = { onWallet(w) },
                )
            }
        }
    }

    SectionTitle(tr(R.string.addressbook_address_book))
    if (contacts.isEmpty()) {
        Body(tr(R.string.addressbook_nothing_saved_yet_after_you_send), muted, 13)
    } else {
        ContactList(contacts, onPick = onContact)
    }
}

/** One contact row. The same shape whether browsing or picking. */
@Composable
fun ContactRow(
    name: String,
    address: String,
    tag: Long?,
    note: String,
    /** a wallet of yours rather than a saved contact */
    mine: Boolean,
    onClick: () -> Unit,
) {
    // Avatar colours; the name's hash picks one, so a name always gets the same colour.
    val palette = listOf(
        0xFF4A2E52,
        0xFF4A3A22,
        0xFF233A5F,
        0xFF2B4A3D,
        0xFF3A2236,
        0xFF22404A,
    )
    val exchange = Chain.exchangeName(address)

    // The avatar colour index uses mod rather than %, because hashCode can be negative: a hash of
    // -7 gives 5 with mod but -1 with %, which would be out of range. Lowercasing first means
    // "Ann" and "ann" share a colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The initial on a round avatar; your own wallets use the "chosen" colour.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(
                    if (mine) chosen else Color(palette[name.lowercase().hashCode().mod(palette.size)]),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A blank name shows "?" instead of an empty avatar.
            val initial = name.trim().take(1).uppercase()
            Text(
                text = if (initial.isEmpty()) "?" else initial,
                color = textC,
                fontWeight = FontWeight.Bold,
            )
        }

        Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, color = textC, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

                if (exchange != null) {
                    Pill("exchange", background = chosen, textC = Color(0xFFC4B5FD))
                }

                if (mine) {
                    Text(tr(R.string.addressbook_my_wallet), color = muted, fontSize = 12.sp)
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fill = false lets a long address shrink and wrap instead of pushing the tag pill
                // off the row.
                Box(Modifier.weight(1f, fill = false)) {
                    AddressLine(address, tag != null, muted, 12)
                }

                if (tag != null) {
                    Pill(tr(R.string.addressbook_tag_x, tag), background = raised, textC = soft)
                }
            }

            if (note.isNotEmpty()) {
                Text(tr(R.string.addressbook_note_x, note), color = muted, fontSize = 12.sp)
            }
        }
    }
}

/** The rounded card the contact and wallet lists sit in. */
@Composable
fun ListCard(content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the fill follows the rounded corners; the border is
    // drawn on the same shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(16.dp)),
    ) {
        content()
    }
}

/** A small label on a rounded coloured background. */
@Composable
fun Pill(text: String, background: Color, textC: Color) {
    Text(
        text,
        modifier = Modifier
            .background(background, RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = textC,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** The search box above a long contact list. */
@Composable
fun SearchField(
    value: String,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(tr(R.string.addressbook_search_your_address_book), color = muted) },
        leadingIcon = { Glyph(Ico.search, muted, 18.dp) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textC,
            unfocusedTextColor = textC,
            focusedContainerColor = railBg,
            unfocusedContainerColor = railBg,
            cursorColor = accent,
            focusedBorderColor = accent,
            unfocusedBorderColor = Color(0xFF334155),
        ),
    )
}

/** A compact accent button with an optional icon — the address book's add action. */
@Composable
fun SmallPrimary(label: String, icon: ImageVector?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(accent)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Glyph(icon, Color.White, 18.dp)
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
