/*
 * Maps a branch number onto an action applied to a single state holder, so one class can serve as
 * thirty different no-argument callbacks across the messaging, money, NFT, photo editor, pools,
 * recurring, send, sign and swap screens. The number given to the constructor alone picks the
 * action, and the holder is handed over unchanged. Many adjacent numbers pair opposite actions on
 * one element: 0 dismisses and 1 shows the menu, and 8 closes and 9 opens the picker.
 */
package wallet.app;

public final class ScreenLoader implements m3.a_2 {
    public final int branch;
    public final s0.X_2 state;

    public ScreenLoader(int i, s0.X_2 s0_state_StateHolder) {
        this.branch = i;
        this.state = s0_state_StateHolder;
    }

    @Override
    public final Object invoke() {
        int i = this.branch;
        // The comparisons run top to bottom, so branch 4 fails four checks before reaching
        // hideSheet.
        if (i == 0) {
            return MessagesKt.dismissMenu(this.state);
        } else if (i == 1) {
            return MessagesKt.showMenu(this.state);
        } else if (i == 2) {
            return MessagesKt.dismissDialog(this.state);
        } else if (i == 3) {
            return MessagesKt.showDialog(this.state);
        } else if (i == 4) {
            return MessagesKt.hideSheet(this.state);
        } else if (i == 5) {
            return MessagesKt.showSheet(this.state);
        } else if (i == 6) {
            return MessagesKt.clearReply(this.state);
        } else if (i == 7) {
            return MessagesKt.clearInput(this.state);
        } else if (i == 8) {
            return MessagesKt.closePicker(this.state);
        } else if (i == 9) {
            return MessagesKt.openPicker(this.state);
        } else if (i == 10) {
            return MoneyKt.dismissMoneyDialog(this.state);
        } else {
            // From 11 on the chain continues as plain ifs, and since each one returns, the
            // behavior matches an else-if chain.
            if (i == 11) {
                return NftScreenKt.openNftDetails(this.state);
            }
            if (i == 12) {
                return NftScreenKt.closeNftDetails(this.state);
            }
            if (i == 13) {
                return NftScreenKt.showSendDialog(this.state);
            }
            if (i == 14) {
                return NftScreenKt.hideSendDialog(this.state);
            }
            if (i == 15) {
                return NftScreenKt.showNftMenu(this.state);
            }
            if (i == 16) {
                return NftScreenKt.hideNftMenu(this.state);
            }
            if (i == 17) {
                return PhotoEditorKt.clearPendingText(this.state);
            }
            if (i == 18) {
                return PhotoEditorKt.clearCurrentText(this.state);
            }
            if (i == 19) {
                return PoolsScreenKt.collapseMenu(this.state);
            }
            if (i == 20) {
                return PoolsScreenKt.dismissDropdown(this.state);
            }
            if (i == 21) {
                return RecurringScreenKt.setFormVisible(this.state);
            }
            if (i == 22) {
                return RecurringScreenKt.setPickerVisible(this.state);
            }
            if (i == 23) {
                return RecurringScreenKt.clearSelection(this.state);
            }
            if (i == 24) {
                return RecurringScreenKt.clearToken(this.state);
            }
            if (i == 25) {
                return SendScreenKt.showContactPicker(this.state);
            }
            if (i == 26) {
                return SendScreenKt.hideContactPicker(this.state);
            }
            if (i == 27) {
                return SignScreensKt.toggleDetails(this.state);
            }
            if (i == 28) {
                return SwapScreenKt.toggleFromSide(this.state);
            }
            // Reached for 29 and for any number not matched above, including negative ones.
            return SwapScreenKt.toggleToSide(this.state);
        }
    }
}
