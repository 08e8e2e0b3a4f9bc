/*
 * Holds three untyped values and, on each three-argument call, casts them along with the call's
 * scope, composer and changed arguments to whatever one of ten screen functions needs. Mode picks
 * the function. One class serves address book, export, main activity, messages, money, NFT,
 * signing and vault code, so each creator must pair mode with values of matching types.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import m3.e_2;

import xts.scan.Scanned;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class MultiScreenFunction implements m3.f_2 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Mode comes first and third must be an s0.X_2. Arguments land in the fields in the order
     * written.
     */
    public MultiScreenFunction(int mode, Object first, Object second, s0.X_2 third) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Watch the order: the second argument is stored in third and the third in second. So (a, b,
     * c, m) gives first=a, third=b, second=c.
     */
    public MultiScreenFunction(Object first, Object third, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    @Override
    public final Object invoke(Object scope, Object composer, Object changed) {
        // The scope cast varies by mode: d0.S_2 for modes 1 and 3, E0.q_2 for the default and
        // d0.y_2 otherwise. A mismatch fails only here, with ClassCastException. Modes 0, 4, 7, 8
        // and the default pass third ahead of second.
        switch (this.mode) {
            case 0:
                return AddressBookScreenKt.renderAddressBookBody((List) this.first, (s0.X_2) this.third, (s0.X_2) this.second, (d0.y_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 1:
                return ExportScreenKt.periodChips((List) this.first, (s0.U_2) this.second, (s0.X_2) this.third, (d0.S_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 2:
                return MainActivity.mainCardContent((m3.a_2) this.first, (androidx.fragment.app.z) this.second, (s0.X_2) this.third, (d0.y_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 3:
                return MainActivity.languageRow((String) this.first, (androidx.fragment.app.z) this.second, (s0.X_2) this.third, (d0.S_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 4:
                return MessagesKt.memberPickerSection((List) this.first, (m3.c_2) this.third, (m3.c_2) this.second, (d0.y_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 5:
                return MoneyKt.addressCardContent((String) this.first, (Context) this.second, (s0.X_2) this.third, (d0.y_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 6:
                return NftScreenKt.buyOffersList((List) this.first, (AddressBook) this.second, (s0.X_2) this.third, (d0.y_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 7:
                return SignScreensKt.paymentCardContent((Vault) this.first, (e_2) this.third, (Scanned.Payment) this.second, (d0.y_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            case 8:
                return VaultScreenKt.renderList((List) this.first, (C0.v_2) this.third, (m3.c_2) this.second, (d0.y_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
            default:
                return VaultScreenKt.bindCameraPreview((androidx.fragment.app.z) this.first, (s0.X_2) this.third, (s0.X_2) this.second, (E0.q_2) scope, (s0.m_2) composer, (int) ((Integer) changed));
        }
    }
}
