/*
 * Packs the arguments of one of three screen-content functions into one object and forwards them
 * when invoke is called with a scope, a composer and an int. Each constructor fixes branch (0, 1
 * or 2), so the constructor used decides which function runs and how the five untyped fields are
 * cast back. All fields are final and set once, so repeated invokes pass the same captured
 * arguments.
 */
package wallet.app;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.List;

import xts.vault.AddressBook;
import xts.vault.Vault;

public final class DeferredScreenAction implements m3.f_2 {
    // Selects which screen content this instance forwards to.
    public final int branch;
    /**
     * The untyped slots change meaning by branch: first holds a Vault for branch 0, a List for
     * branch 1 and a Context for branch 2.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final s0.X_2 state;

    public DeferredScreenAction(Context context, d.h_2 launcher, Uri uri, d.h_2 launcher2, d.h_2 launcher3, s0.X_2 state) {
        this.branch = 2;
        this.first = context;
        this.second = launcher;
        this.third = uri;
        this.fourth = launcher2;
        this.fifth = launcher3;
        this.state = state;
    }

    public DeferredScreenAction(List list, Messaging.State messagingState, LinkedHashMap map, m3.c_2 callback, s0.X_2 state, m3.c_2 callback2) {
        this.branch = 1;
        this.first = list;
        this.second = messagingState;
        this.third = map;
        this.fourth = callback;
        this.state = state;
        this.fifth = callback2;
    }

    public DeferredScreenAction(Vault vault, AddressBook book, String label, s0.X_2 state, s0.X_2 state2, s0.X_2 state3) {
        this.branch = 0;
        this.first = vault;
        this.second = book;
        this.third = label;
        this.state = state;
        this.fourth = state2;
        this.fifth = state3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        d0.y_2 scope = (d0.y_2) obj;
        s0.m_2 composer = (s0.m_2) obj2;
        // Unboxing throws NullPointerException if the third argument is null, and each cast below
        // throws ClassCastException if a slot holds a different type.
        int changed = (Integer) obj3;
        switch (this.branch) {
            case 0:
                return EscrowsScreenKt.escrowFormContent((Vault) this.first, (AddressBook) this.second, (String) this.third, this.state, (s0.X_2) this.fourth, (s0.X_2) this.fifth, scope, composer, changed);
            case 1:
                return MessagesKt.messageListContent((List) this.first, (Messaging.State) this.second, (LinkedHashMap) this.third, (m3.c_2) this.fourth, this.state, (m3.c_2) this.fifth, scope, composer, changed);
            // Only the first constructor sets branch 2, so this default path serves it.
            default:
                return MessagesKt.attachmentContent((Context) this.first, (d.h_2) this.second, (Uri) this.third, (d.h_2) this.fourth, (d.h_2) this.fifth, this.state, scope, composer, changed);
        }
    }
}
