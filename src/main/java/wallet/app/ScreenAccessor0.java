/*
 * Wraps a single `s0.X_2` and, when invoked with no arguments, hands it to one of thirty screen
 * functions picked by mode, returning that function's result. Each instance is bound to one state
 * and one target for its lifetime, since both fields are final. The targets span the add-wallet,
 * address book, create-pool, delete-account, escrow, history, home, liquidity, lock and main
 * activity screens. The switch only routes and does no work of its own.
 */
package wallet.app;

/** No-argument handlers that update a single state, chosen by mode. */
public final class ScreenAccessor0 implements m3.a_2 {
    /**
     * Cases 0 to 28 are explicit. 29 and every value outside that range, negatives included, reach
     * `clearFlag`, so an unexpected mode still calls that function instead of failing.
     */
    public final int mode;
    public final s0.X_2 state;

    public ScreenAccessor0(int mode, s0.X_2 state) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return AddWalletKt.goToStepThree(state);
            case 1:
                return AddressBookScreenKt.closeScanner(state);
            case 2:
                return AddressBookScreenKt.openScanner(state);
            case 3:
                return AddressBookScreenKt.openAddForm(state);
            case 4:
                return CreatePoolScreenKt.markTouched(state);
            case 5:
                return DeleteAccountScreenKt.onConfirmClick(state);
            case 6:
                return DeleteAccountScreenKt.onDismissClick(state);
            case 7:
                return EscrowsScreenKt.markLockReady(state);
            case 8:
                return EscrowsScreenKt.enableFlag(state);
            case 9:
                return EscrowsScreenKt.clearSelection(state);
            case 10:
                return EscrowsScreenKt.clearSelectedEscrow(state);
            case 11:
                return EscrowsScreenKt.enableEditing(state);
            case 12:
                return HistoryScreenKt.clearEntrySelection(state);
            case 13:
                return HistoryScreenKt.resetEntry(state);
            case 14:
                return HistoryScreenKt.dismissEntryDetail(state);
            case 15:
                return HistoryScreenKt.dismissEntry(state);
            // Modes 16, 17 and 18 pass the same state to three different `HomeKt` functions. Which
            // one runs is decided by the mode number alone, so callers must keep these numbers in
            // step with this switch.
            case 16:
                return HomeKt.showSheet(state);
            case 17:
                return HomeKt.hideSheet(state);
            case 18:
                return HomeKt.toggleSheet(state);
            case 19:
                return LiquidityScreenKt.setVisibleFlag(state);
            case 20:
                return LiquidityScreenKt.setDirtyFlag(state);
            case 21:
                return LiquidityScreenKt.setTouchedFlag(state);
            case 22:
                return LiquidityScreenKt.setRefreshFlag(state);
            case 23:
                return LiquidityScreenKt.setSubmittedFlag(state);
            case 24:
                return LockScreensKt.backspacePasscode(state);
            case 25:
                return LockScreensKt.deleteLastDigit(state);
            case 26:
                return MainActivity.appStep(state);
            case 27:
                return MainActivity.resetToggle(state);
            case 28:
                return MainActivity.onLanguageToggle(state);
            default:
                return MainActivity.clearFlag(state);
        }
    }
}
