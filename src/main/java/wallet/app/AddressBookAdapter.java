/*
 * Bundles two shared values with a kind code into a one-argument callback, so many screens' input
 * and selection handlers can share one class. invoke picks a handler by kind, casts the single
 * argument to the type that handler takes, and passes it with state and names. The handler's
 * return value is returned unchanged.
 */
package wallet.app;

import androidx.compose.ui.geometry.Offset;

import kotlin.jvm.functions.Function1;

public final class AddressBookAdapter implements Function1 {
    /**
     * Selects the handler in invoke. Each value from 0 through 28 has its own case, and any other
     * value, such as 29 or -1, falls to the permission-result handler.
     */
    public final int kind;
    public final s0.X_2 state;
    public final s0.X_2 names;

    public AddressBookAdapter(
            s0.X_2 state,
            s0.X_2 names,
            int kind
    ) {
        this.kind = kind;
        this.state = state;
        this.names = names;
    }

    @Override
    public Object invoke(Object value) {
        // Argument order differs by handler. Text handlers get the value first, then state and
        // names. Selection, drag, toggle and percent handlers get state and names first and the
        // value last.
        return switch (kind) {

            case 28 -> PoolsScreenKt.onAmountChange(
                    (String) value,
                    state,
                    names
            );

            // The value must be an Offset here, and a wrong type throws ClassCastException at the
            // cast before the handler runs.
            case 27 -> PhotoEditorKt.onCropDrag(
                    state,
                    names,
                    (Offset) value
            );

            case 26 -> NftScreenKt.onRecipientChange(
                    (String) value,
                    state,
                    names
            );

            // Cases 25, 22, 20 and 17 all cast to the contact type, and cases 24, 21 and 16 cast
            // to the wallet type. A caller using one of these kinds must supply exactly that type.
            case 25 -> NftScreenKt.onRecipientSelect(
                    state,
                    names,
                    (xts.vault.AddressBook.Contact) value
            );

            case 24 -> NftScreenKt.onOwnerSelect(
                    state,
                    names,
                    (xts.vault.Vault.Wallet) value
            );

            case 23 -> MessagesKt.onFilterChange(
                    (String) value,
                    state,
                    names
            );

            case 22 -> MessagesKt.onReplyContactSelect(
                    state,
                    names,
                    (xts.vault.AddressBook.Contact) value
            );

            case 21 -> MessagesKt.onWalletSelect(
                    state,
                    names,
                    (xts.vault.Vault.Wallet) value
            );

            case 20 -> MessagesKt.onRecipientContactSelect(
                    state,
                    names,
                    (xts.vault.AddressBook.Contact) value
            );

            case 19 -> MessagesKt.onReplyChange(
                    (String) value,
                    state,
                    names
            );

            case 18 -> MessagesKt.onSearchChange(
                    (String) value,
                    state,
                    names
            );

            case 17 -> MessagesKt.onContactSelect(
                    state,
                    names,
                    (xts.vault.AddressBook.Contact) value
            );

            case 16 -> MessagesKt.onSenderSelect(
                    state,
                    names,
                    (xts.vault.Vault.Wallet) value
            );

            case 15 -> MessagesKt.onBodyChange(
                    (String) value,
                    state,
                    names
            );

            case 14 -> MessagesKt.onSubjectChange(
                    (String) value,
                    state,
                    names
            );

            case 13 -> MessagesKt.onRecipientChange(
                    (String) value,
                    state,
                    names
            );

            // The value is unboxed with intValue, so a null argument throws NullPointerException
            // instead of reaching the handler. The same holds for the Boolean unboxing in case 10
            // and in the default.
            case 12 -> LiquidityScreenKt.onPercentChange(
                    state,
                    names,
                    ((Integer) value).intValue()
            );

            // Unlike the other primitive cases, the Long is passed boxed, so a null date can reach
            // the handler.
            case 11 -> EscrowsScreenKt.onDateSelected(
                    (Long) value,
                    state,
                    names
            );

            case 10 -> EscrowsScreenKt.onCancelableToggle(
                    state,
                    names,
                    ((Boolean) value).booleanValue()
            );

            case 9 -> DeleteAccountScreenKt.onConfirmChange(
                    (String) value,
                    state,
                    names
            );

            case 8 -> AddressBookScreenKt.onNoteChange(
                    (String) value,
                    state,
                    names
            );

            case 7 -> AddressBookScreenKt.onAddressChange(
                    (String) value,
                    state,
                    names
            );

            case 6 -> AddressBookScreenKt.onNameChange(
                    (String) value,
                    state,
                    names
            );

            // Kind 5 is the only case that casts its argument to s0.F_2 rather than to a text,
            // selection or primitive value.
            case 5 -> AddWalletKt.onDisposeEffect(
                    state,
                    names,
                    (s0.F_2) value
            );

            case 4 -> AddWalletKt.onSecretChange(
                    (String) value,
                    state,
                    names
            );

            case 3 -> AddWalletKt.onAddressChange(
                    (String) value,
                    state,
                    names
            );

            case 2 -> AddWalletKt.onSeedChange(
                    (String) value,
                    state,
                    names
            );

            // Cases 0 and 1 come after 2 in the switch, but each label matches one exact kind, so
            // their position does not change which handler runs.
            case 0 -> SwapScreenKt.onAssetSelect(
                    state,
                    names,
                    (SwapAsset) value
            );

            case 1 -> AddWalletKt.onNameChange(
                    (String) value,
                    state,
                    names
            );

            // Reached for any kind outside 0 to 28, with the value unboxed as a Boolean before the
            // call.
            default -> QrScanKt.onPermissionResult(
                    state,
                    names,
                    ((Boolean) value).booleanValue()
            );
        };
    }
}
