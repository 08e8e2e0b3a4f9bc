/*
 * Two-argument callback that captures a wallet, messaging prefs, address book, title, subtitle,
 * three callbacks and a limit at construction. On invoke it reads obj as a Composer and obj2 as
 * boxed change flags, then forwards everything to one of three MessagesKt functions chosen by
 * kind. The captured values are never changed, so one instance renders the same inputs on every
 * call.
 */
package wallet.app;

import xts.msg.MessagingPrefs;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class MessagesAction implements callbacks.BinaryFunction {
    public final xts.vault.Vault.Wallet wallet;
    public final xts.msg.MessagingPrefs prefs;
    public final AddressBook addressBook;
    public final String title;
    public final String subtitle;
    public final callbacks.ValueAction onSelect;
    public final callbacks.ActionCallback onBack;
    public final callbacks.ActionCallback onDone;
    public final int limit;
    public final int kind;
    /**
     * Stores kind first, but it only matters inside invoke; the remaining parameters keep the
     * order in which the targets receive them.
     */
    public MessagesAction(xts.vault.Vault.Wallet wallet, MessagingPrefs prefs, AddressBook addressBook, String title, String subtitle, callbacks.ValueAction onSelect, callbacks.ActionCallback onBack, callbacks.ActionCallback onDone, int limit, int kind) {
        this.kind = kind;
        this.wallet = wallet;
        this.prefs = prefs;
        this.addressBook = addressBook;
        this.title = title;
        this.subtitle = subtitle;
        this.onSelect = onSelect;
        this.onBack = onBack;
        this.onDone = onDone;
        this.limit = limit;
    }
    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Kind 0 goes to i, kind 1 to k, and every other value, negatives included, to w1. All
        // three branches cast and copy identically and differ only in that final call.
        switch (kind) {
            case 0: {
                // obj must be a Composer and obj2 a non-null Integer; otherwise the cast or the
                // unboxing throws before any target runs.
                state.Composer composer = (state.Composer) obj;
                int changed = ((Integer) obj2).intValue();
                // Copies the captured fields into locals in the exact argument order the targets
                // take, with composer and changed always appended last.
                xts.vault.Vault.Wallet wallet = this.wallet;
                MessagingPrefs prefs = this.prefs;
                AddressBook addressBook = this.addressBook;
                String title = this.title;
                String subtitle = this.subtitle;
                callbacks.ValueAction onSelect = this.onSelect;
                callbacks.ActionCallback onBack = this.onBack;
                callbacks.ActionCallback onDone = this.onDone;
                int limit = this.limit;
                // Passes eleven arguments; a signature change in i, k or w1 has to be matched only
                // in its own branch, because the branches share no code.
                return MessagesKt.i(wallet, prefs, addressBook, title, subtitle, onSelect, onBack, onDone, limit, composer, changed);
            }
            case 1: {
                state.Composer composer = (state.Composer) obj;
                int changed = ((Integer) obj2).intValue();
                xts.vault.Vault.Wallet wallet = this.wallet;
                MessagingPrefs prefs = this.prefs;
                AddressBook addressBook = this.addressBook;
                String title = this.title;
                String subtitle = this.subtitle;
                callbacks.ValueAction onSelect = this.onSelect;
                callbacks.ActionCallback onBack = this.onBack;
                callbacks.ActionCallback onDone = this.onDone;
                int limit = this.limit;
                // Same eleven arguments as case 0, sent to k.
                return MessagesKt.k(wallet, prefs, addressBook, title, subtitle, onSelect, onBack, onDone, limit, composer, changed);
            }
            default: {
                state.Composer composer = (state.Composer) obj;
                int changed = ((Integer) obj2).intValue();
                xts.vault.Vault.Wallet wallet = this.wallet;
                MessagingPrefs prefs = this.prefs;
                AddressBook addressBook = this.addressBook;
                String title = this.title;
                String subtitle = this.subtitle;
                callbacks.ValueAction onSelect = this.onSelect;
                callbacks.ActionCallback onBack = this.onBack;
                callbacks.ActionCallback onDone = this.onDone;
                int limit = this.limit;
                // Same eleven arguments again, sent to w1 for every kind other than 0 and 1.
                return MessagesKt.w1(wallet, prefs, addressBook, title, subtitle, onSelect, onBack, onDone, limit, composer, changed);
            }
        }
    }
}
