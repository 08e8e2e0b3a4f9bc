/*
 * Captures the arguments of a contact form, a pool row or a swap screen composable and replays
 * them when invoked with a composer and a mask. Each of the three constructors fixes its kind, and
 * all of them spread their arguments over the same shared fields. For every kind, invoke casts the
 * fields back and passes them in the constructor's parameter order, then the composer and the
 * unboxed mask.
 */
package wallet.app;

import xts.node.LpPair;
import xts.vault.AddressBook;
import xts.vault.Vault;

// Forwards captured state to one of several composable bodies, chosen by kind.
public final class ScreenFunction2 implements m3.e_2 {
    public final int kind;  // 0=showContactForm, 1=drawPoolRow, 2=rerunSwapScreen
    public final Object primary;
    public final Object secondary;
    public final int width;
    public final int height;
    public final m3.a_2 onAction;
    public final String name;
    public final Object tertiary;
    public final Object fourth;
    public final Object fifth;

    /**
     * The parameter named zone goes into width and the one named width into height, so they reach
     * showContactForm as its eighth and ninth arguments.
     */
    public ScreenFunction2(AddressBook addressBook, AddressBook.Contact pending, m3.a_2 onSaved,
                    String onSaveFail, Long address2, m3.c_2 onBack, m3.c_2 row, int zone,
                    int width) {
        kind = 0;
        this.primary = addressBook; this.secondary = pending; this.onAction = onSaved;
        // address2 is stored as a Long in the Object slot tertiary and cast back to Long on
        // invoke.
        this.name = onSaveFail; this.tertiary = address2;
        this.fourth = onBack; this.fifth = row; this.width = zone; this.height = width;
    }

    /**
     * name takes i, and the Object slots secondary, tertiary and fourth take the strings arrow,
     * reserve and out.
     */
    public ScreenFunction2(LpPair pool, String i, String arrow, String reserve, String out,
                    L0.u_2 slippage, m3.a_2 text, int previewOut, int last) {
        kind = 1;
        this.primary = pool; this.name = i; this.secondary = arrow; this.tertiary = reserve;
        this.fourth = out; this.fifth = slippage; this.onAction = text;
        this.width = previewOut; this.height = last;
    }

    /**
     * The four Strings after error go to secondary, tertiary, fourth and fifth, and invoke casts
     * each back to String.
     */
    public ScreenFunction2(Vault xwWallets, String address, m3.a_2 error, String onSend,
                    String onMinus, String onPlus, String timer, int available, int spentSol) {
        kind = 2;
        this.primary = xwWallets; this.name = address; this.onAction = error;
        this.secondary = onSend; this.tertiary = onMinus; this.fourth = onPlus;
        this.fifth = timer; this.width = available; this.height = spentSol;
    }

    @Override
    public final Object invoke(Object composer, Object mask) {
        s0.m_2 composerLike = (s0.m_2) composer;
        // Unboxing a null mask throws NullPointerException; the same int reaches the call of every
        // kind.
        int slots = (Integer) mask;
        // Only kinds 0 and 1 have their own branch; the default branch casts primary to Vault.
        switch (kind) {
            case 0:
                return AddressBookScreenKt.showContactForm(
                        (AddressBook) primary, (AddressBook.Contact) secondary, onAction, name,
                        (Long) tertiary, (m3.c_2) fourth, (m3.c_2) fifth, width, height,
                        composerLike, slots);
            case 1:
                return PoolsScreenKt.drawPoolRow(
                        (LpPair) primary, name, (String) secondary, (String) tertiary, (String) fourth,
                        (L0.u_2) fifth, onAction, width, height,
                        composerLike, slots);
            default:
                return SwapScreenKt.rerunSwapScreen(
                        (Vault) primary, name, onAction, (String) secondary,
                        (String) tertiary, (String) fourth, (String) fifth, width, height,
                        composerLike, slots);
        }
    }
}
