/*
 * Packs up to five captured values into generic slots and, on a three-argument invoke, casts them
 * back to the types that one of six screen functions needs, selected by mode. Four constructors
 * fill the slots differently, so what subject, second, third, state and extra hold depends on
 * which constructor built the object, and the slot contents must match the mode or invoke throws
 * ClassCastException. The first invoke argument is cast per case to d0.y_2, d0.S_2 or d0.t_2,
 * while the second and third are always s0.m_2 and int.
 */
package wallet.app;

import A0.d_2;

import android.content.Context;

import java.util.List;

import xts.vault.AddressBook;
import xts.vault.FileVault;

public final class ScreenFactory implements m3.f_2 {
    public final int mode;
    // The Object slots hold different types depending on mode; invoke() casts them per case.
    public final Object subject;
    public final Object second;
    public final Object third;
    public final s0.X_2 state;
    public final Object extra;

    /**
     * General constructor with a caller-supplied mode. Extra must be an s0.X_2 here, which matches
     * modes 0, 1, 3 and 5, where invoke casts extra to s0.X_2.
     */
    public ScreenFactory(Object subject, Object second, Object third, s0.X_2 state, s0.X_2 extra, int mode) {
        this.mode = mode;
        this.subject = subject;
        this.second = second;
        this.third = third;
        this.state = state;
        this.extra = extra;
    }

    /**
     * Stores list in extra, where case 2 casts it back to List as the second argument of
     * suggestionsRow.
     */
    public ScreenFactory(Object subject, List list, Object second, Object third, s0.X_2 state, int mode) {
        this.mode = mode;
        this.subject = subject;
        this.extra = list;
        this.second = second;
        this.third = third;
        this.state = state;
    }

    /**
     * Fixed to mode 1. The arguments are spread across slots so that case 1 hands them to
     * renderNftScreenBody in this parameter order: the first s0.X_2 becomes state and is passed
     * first, and the AddressBook goes into subject and is passed third.
     */
    public ScreenFactory(s0.X_2 subject, s0.X_2 second, AddressBook third, s0.X_2 fourth, s0.X_2 fifth) {
        this.mode = 1;
        this.state = subject;
        this.extra = second;
        this.subject = third;
        this.second = fourth;
        this.third = fifth;
    }

    /**
     * Fixed to mode 0. Case 0 passes held, then the four s0.X_2 values in the order given here,
     * through the state, extra, second and third slots.
     */
    public ScreenFactory(Held held, s0.X_2 subject, s0.X_2 second, s0.X_2 third, s0.X_2 fourth) {
        this.mode = 0;
        this.subject = held;
        this.state = subject;
        this.extra = second;
        this.second = third;
        this.third = fourth;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        int code = this.mode;
        s0.m_2 composer = (s0.m_2) p2;
        int changed = (int) p3;
        // The scope argument's type differs per mode, so it is cast in each case.
        switch (code) {
            case 0: return AddWalletKt.advancedAccountCard((Held) this.subject, this.state, (s0.X_2) this.extra, (s0.X_2) this.second, (s0.X_2) this.third, (d0.y_2) p1, composer, changed);
            case 1: return NftScreenKt.renderNftScreenBody(this.state, (s0.X_2) this.extra, (AddressBook) this.subject, (s0.X_2) this.second, (s0.X_2) this.third, (d0.y_2) p1, composer, changed);
            case 2: return SecretEntryKt.suggestionsRow((List) this.subject, (List) this.extra, (C0.y_2) this.second, (s0.U_2) this.third, this.state, (d0.S_2) p1, composer, changed);
            case 3: return VaultScreenKt.renderVaultListItem((y3.A_2) this.subject, (Context) this.second, (d.h_2) this.third, this.state, (s0.X_2) this.extra, (d0.y_2) p1, composer, changed);
            case 4: return VaultScreenKt.listBlock((m3.c_2) this.subject, (C0.v_2) this.extra, (FileVault) this.second, (m3.a_2) this.third, this.state, (d0.y_2) p1, composer, changed);
            // Every mode other than 0 to 4 reaches cameraView, which reads subject, second and
            // third as d_2 and extra as s0.X_2.
            default: return VaultScreenKt.cameraView((d_2) this.subject, (d_2) this.second, (d_2) this.third, this.state, (s0.X_2) this.extra, (d0.t_2) p1, composer, changed);
        }
    }
}
