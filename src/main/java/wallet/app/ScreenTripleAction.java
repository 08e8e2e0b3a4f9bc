/*
 * Holds captured screen arguments and forwards them to one of four content functions when a
 * three-argument invoke runs. The invoke arguments are passed along after being cast to d0.y_2,
 * s0.m_2 and Integer. Each of the four constructors fixes its own kind, 0 to 3. Each stores its
 * arguments into shared fields whose names often do not match their contents. invoke casts each
 * field back to the type that constructor wrote.
 */
package wallet.app;

import android.content.Context;

import xts.vault.AddressBook;
import xts.vault.Vault;

/** Three-argument lambda with captured screen state. */
public final class ScreenTripleAction implements m3.f_2 {
    /**
     * The five Object fields are reused across kinds. For example, vault holds an s0.X_2 in kinds
     * 0, 1 and 2 but a Vault in kind 3. context holds an m3.c_2, a Vault, an m3.a_2 or a Context,
     * depending on kind.
     */
    public final Object subject;
    public final Object context;
    public final Object action;
    public final Object vault;
    public final Object book;
    public final s0.X_2 stateA;
    public final s0.X_2 stateB;
    public final s0.X_2 stateC;
    public final s0.X_2 stateD;
    public final s0.X_2 stateE;
    public final int kind;

    public ScreenTripleAction(Object subject, Context context, m3.a_2 action, Vault vault,
                         AddressBook book, s0.X_2 stateA, s0.X_2 stateB, s0.X_2 stateC,
                         s0.X_2 stateD, s0.X_2 stateE) {
        this.kind = 3;
        this.subject = subject;
        this.context = context;
        this.action = action;
        this.vault = vault;
        this.book = book;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
    }

    /**
     * Kind 0: subject is the contact, context and action both hold m3.c_2 values, and the last
     * state goes into vault.
     */
    public ScreenTripleAction(AddressBook.Contact contact, AddressBook book, m3.c_2 context,
                         m3.c_2 action, s0.X_2 stateA, s0.X_2 stateB, s0.X_2 stateC,
                         s0.X_2 stateD, s0.X_2 stateE, s0.X_2 vault) {
        this.kind = 0;
        this.subject = contact;
        this.book = book;
        this.context = context;
        this.action = action;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.vault = vault;
    }

    /**
     * Kind 2 stores a d.h_2 in book and places states in vault and action; invoke reads them back
     * under those same names.
     */
    public ScreenTripleAction(Vault.Wallet wallet, d.h_2 book, m3.a_2 context, s0.X_2 stateA,
                         s0.X_2 stateB, s0.X_2 stateC, s0.X_2 stateD, s0.X_2 stateE,
                         s0.X_2 vault, s0.X_2 action) {
        this.kind = 2;
        this.subject = wallet;
        this.book = book;
        this.context = context;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.stateE = stateE;
        this.vault = vault;
        this.action = action;
    }

    /**
     * Kind 1 keeps the Vault in context and a String in action.
     */
    public ScreenTripleAction(Vault.Wallet wallet, s0.X_2 stateA, s0.X_2 stateB, s0.X_2 stateC,
                         s0.X_2 stateD, Vault context, String action, AddressBook book,
                         s0.X_2 stateE, s0.X_2 vault) {
        this.kind = 1;
        this.subject = wallet;
        this.stateA = stateA;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.context = context;
        this.action = action;
        this.book = book;
        this.stateE = stateE;
        this.vault = vault;
    }

    @Override
    public final Object invoke(Object composer, Object obj2, Object modifier) {
        // Despite its name, this local holds the kind; the third invoke argument is what gets
        // unboxed and passed last to each target.
        int scale = this.kind;
        // The first two arguments are cast before the switch, so wrong types fail for every kind
        // before any target runs.
        d0.y_2 cardScope = (d0.y_2)composer;
        s0.m_2 composer3 = (s0.m_2)obj2;
        switch (scale) {
            case 0:
                return AddressBookScreenKt.renderContactForm((AddressBook.Contact)this.subject, (AddressBook)this.book, (m3.c_2)this.context,
                        (m3.c_2)this.action, this.stateA, this.stateB, this.stateC, this.stateD,
                        this.stateE, (s0.X_2)this.vault, cardScope,
                        composer3, ((Integer)modifier).intValue());
            case 1:
                return EscrowsScreenKt.escrowsContent((Vault.Wallet)this.subject, this.stateA, this.stateB, this.stateC,
                        this.stateD, (Vault)this.context,
                        (String)this.action, (AddressBook)this.book, this.stateE, (s0.X_2)this.vault, cardScope, composer3, ((Integer)modifier).intValue());
            case 2:
                return MessagesKt.moveInScreen((Vault.Wallet)this.subject,
                        (d.h_2)this.book, (m3.a_2)this.context,
                        this.stateA, this.stateB, this.stateC,
                        this.stateD, this.stateE, (s0.X_2)this.vault, (s0.X_2)this.action, cardScope, composer3, ((Integer)modifier).intValue());
            // Only kind 3 reaches here, since the constructors set kinds 0 to 3 only; subject is
            // handed to signRequestBody without a cast.
            default:
                return SignScreensKt.signRequestBody(
                        this.subject, (Context)this.context, (m3.a_2)this.action,
                        (Vault)this.vault, (AddressBook)this.book, this.stateA, this.stateB, this.stateC,
                        this.stateD, this.stateE, cardScope, composer3, ((Integer)modifier).intValue());
        }
    }
}
