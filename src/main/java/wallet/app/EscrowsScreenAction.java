/*
 * Three-argument callback that captures an escrow screen's wallet, vault, address book, label,
 * amount callback, fifteen state holders and a secret holder, then renders through
 * EscrowsScreenKt.escrowsScreenContent when invoked. The invoke arguments arrive as a card scope,
 * a composer and a boxed int of change flags, and they are cast and appended after the captured
 * values. Nothing is computed here; every captured value is passed through as given.
 */
package wallet.app;

import xts.vault.AddressBook;
import xts.vault.Vault;

public final class EscrowsScreenAction implements callbacks.Combiner3 {
    public final AddressBook addressBook;
    public final String label;
    public final state.StateHolder amountState;
    public final callbacks.ValueAction onAmount;
    public final state.StateHolder addressState;
    public final state.StateHolder memoState;
    public final state.StateHolder destinationState;
    public final state.StateHolder confirmState;
    public final state.StateHolder errorState;
    public final state.StateHolder busyState;
    public final state.StateHolder resultState;
    public final state.StateHolder selectedState;
    public final state.StateHolder listState;
    public final state.StateHolder sourceState;
    public final state.StateHolder flagState;
    public final state.StateHolder cancelState;
    public final state.StateHolder stepState;
    public final state.StateHolder dialogState;
    public final secrets.SecretHolder secretKeys;
    public final Vault.Wallet wallet;
    public final xts.vault.Vault vault;
    /**
     * Parameters run wallet, vault, address book, label, amount holder, amount callback, the other
     * holders, then the secret holder, which is the order invoke forwards them in; any new value
     * must go into the constructor, a field and the forwarding call at matching positions.
     */
    public EscrowsScreenAction(Vault.Wallet wallet, xts.vault.Vault vault, AddressBook addressBook, String label, state.StateHolder amountState, callbacks.ValueAction onAmount, state.StateHolder addressState, state.StateHolder memoState, state.StateHolder destinationState, state.StateHolder confirmState, state.StateHolder errorState, state.StateHolder busyState, state.StateHolder resultState, state.StateHolder selectedState, state.StateHolder listState, state.StateHolder sourceState, state.StateHolder flagState, state.StateHolder cancelState, state.StateHolder stepState, state.StateHolder dialogState, secrets.SecretHolder secretKeys) {
        this.wallet = wallet;
        this.vault = vault;
        this.addressBook = addressBook;
        this.label = label;
        this.amountState = amountState;
        this.onAmount = onAmount;
        this.addressState = addressState;
        this.memoState = memoState;
        this.destinationState = destinationState;
        this.confirmState = confirmState;
        this.errorState = errorState;
        this.busyState = busyState;
        this.resultState = resultState;
        this.selectedState = selectedState;
        this.listState = listState;
        this.sourceState = sourceState;
        this.flagState = flagState;
        this.cancelState = cancelState;
        this.stepState = stepState;
        this.dialogState = dialogState;
        this.secretKeys = secretKeys;
    }
    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Other argument types make these casts throw ClassCastException, and obj3 must be a
        // non-null Integer, because unboxing null throws NullPointerException.
        layout.CardScope scope = (layout.CardScope) obj;
        state.Composer composer = (state.Composer) obj2;
        int changed = ((Integer) obj3).intValue();
        // Passes the twenty-one captured values followed by scope, composer and changed,
        // twenty-four arguments in all, and returns the content function's result unchanged.
        return EscrowsScreenKt.escrowsScreenContent(wallet, vault, addressBook, label, amountState, onAmount, addressState, memoState, destinationState, confirmState, errorState, busyState, resultState, selectedState, listState, sourceState, flagState, cancelState, stepState, dialogState, secretKeys, scope, composer, changed);
    }
}
