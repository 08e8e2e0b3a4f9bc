/*
 * Carries seventeen captured values for one of two screen bodies and forwards them, together with
 * the receiver scope, composer and change mask, when the composition runtime invokes it. Most
 * fields are typed as Object so that the recurring-screen capture set of kind 0 and the
 * vault-screen set of kind 1 fit the same slots, and each branch casts them back. Each branch
 * passes the captures in its constructor's declared order, followed by the scope, composer and
 * change mask.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import xts.vault.AddressBook;
import xts.vault.FileVault;
import xts.vault.Recurring;
import xts.vault.Vault;

/**
 * Composable body lambda: kind 0 forwards its captures to the recurring screen, kind 1 to the
 * vault screen.
 */
public final class ScreenDispatchFunction implements m3.f_2 {
    public final int kind;
    /**
     * Holds a Vault for kind 0 and a C0.v_2 for kind 1.
     */
    public final Object state;
    public final Object callback;
    public final Object binding;
    public final Object store;
    public final List items;
    public final Object loader;
    public final Object holder;
    public final m3.a_2 getter;
    public final Context context;
    public final Object onSelect;
    public final Object onSave;
    public final Object onDismiss;
    public final s0.X_2 ctxA;
    public final s0.X_2 ctxB;
    public final s0.X_2 ctxC;
    public final s0.X_2 ctxD;
    public final s0.X_2 ctxE;

    public ScreenDispatchFunction(Vault state, AddressBook callback,
            Vault.Wallet binding, List items, Recurring.Plan store,
            Recurring loader, Context context, m3.a_2 getter,
            s0.X_2 ctxA, s0.X_2 ctxB, s0.X_2 ctxC, s0.X_2 ctxD,
            s0.X_2 ctxE, s0.X_2 holder, s0.X_2 onSelect, s0.U_2 onSave,
            s0.X_2 onDismiss) {
        // Here onSave holds an s0.U_2, while kind 1 stores an m3.c_2 in the same slot; the
        // matching branch casts accordingly.
        this.kind = 0;
        this.state = state; this.callback = callback; this.binding = binding;
        this.items = items; this.store = store; this.loader = loader;
        this.context = context; this.getter = getter;
        this.ctxA = ctxA; this.ctxB = ctxB; this.ctxC = ctxC; this.ctxD = ctxD; this.ctxE = ctxE;
        this.holder = holder; this.onSelect = onSelect; this.onSave = onSave; this.onDismiss = onDismiss;
    }

    public ScreenDispatchFunction(C0.v_2 state, List items, m3.c_2 callback,
            D3.c_2 binding, FileVault store, m3.a_2 getter,
            s0.X_2 ctxA, s0.X_2 ctxB, s0.X_2 ctxC, m3.a_2 loader,
            d.h_2 holder, m3.c_2 onSelect, Context context,
            s0.X_2 ctxD, d.h_2 onDismiss, s0.X_2 ctxE,
            m3.c_2 onSave) {
        // The slots keep their names across kinds but hold different types here: state is a
        // C0.v_2, callback and onSelect are m3.c_2, and holder and onDismiss are d.h_2.
        this.kind = 1;
        this.state = state; this.items = items; this.callback = callback;
        this.binding = binding; this.store = store; this.getter = getter;
        this.ctxA = ctxA; this.ctxB = ctxB; this.ctxC = ctxC; this.loader = loader;
        this.holder = holder; this.onSelect = onSelect; this.context = context;
        this.ctxD = ctxD; this.onDismiss = onDismiss; this.ctxE = ctxE; this.onSave = onSave;
    }

    @Override
    public final Object invoke(Object receiver, Object composer, Object changed) {
        // Any kind other than 0 takes the vault branch; only the two constructors set kind, so in
        // practice that means kind 1.
        switch (kind) {
            case 0: {
                // Both branches cast the receiver to d0.y_2, so a receiver of another type throws
                // ClassCastException before the body runs.
                d0.y_2 scope = (d0.y_2) receiver;
                return RecurringScreenKt.recurringScreenBody(
                        (Vault) state, (AddressBook) callback,
                        (Vault.Wallet) binding, items,
                        (Recurring.Plan) store, (Recurring) loader,
                        context,
                        getter, ctxA, ctxB, ctxC, ctxD, ctxE,
                        (s0.X_2) holder, (s0.X_2) onSelect,
                        (s0.U_2) onSave, (s0.X_2) onDismiss,
                        scope, (s0.m_2) composer, (Integer) changed);
            }
            default: {
                d0.y_2 scope = (d0.y_2) receiver;
                return VaultScreenKt.vaultScreenBody(
                        (C0.v_2) state,
                        items,
                        (m3.c_2) callback,
                        (D3.c_2) binding,
                        (FileVault) store,
                        getter,
                        ctxA, ctxB, ctxC,
                        (m3.a_2) loader,
                        (d.h_2) holder,
                        (m3.c_2) onSelect,
                        context,
                        ctxD,
                        (d.h_2) onDismiss,
                        ctxE,
                        (m3.c_2) onSave,
                        scope, (s0.m_2) composer, (Integer) changed);
            }
        }
    }
}
