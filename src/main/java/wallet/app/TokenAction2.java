/*
 * Holds the arguments for one of three token screens and forwards them, with the composer and
 * integer marker, when invoke() runs. Each constructor fixes kind. The one taking plain strings
 * for textA, textB and textC sets 1 for showSendTokenScreen. The one taking m3.g_2, e_2 and m3.a_2
 * values sets 2 for showTokenDetails. The one with nameD fourth sets 0 for sendScreen. The textA,
 * textB and textC fields are Object so each constructor can store different types, and invoke()
 * casts them to match the branch its kind picks.
 */
package wallet.app;

import m3.e_2;

import xts.vault.AddressBook;
import xts.vault.Vault;

public final class TokenAction2 implements e_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final Vault vault;
    public final AddressBook book;
    public final String nameA;
    public final String nameB;
    public final String nameC;
    /**
     * Typed m3.a_2 in every constructor; passed fourth to sendScreen and sixth to both
     * TokenScreensKt functions.
     */
    public final m3.a_2 nameD;
    public final Object textA;
    public final m3.a_2 actionB;
    public final int width;
    public final int height;
    public final Object textB;
    public final Object textC;

    public TokenAction2(
        Vault vault,
        AddressBook book,
        String nameA,
        String nameB,
        String nameC,
        m3.a_2 nameD,
        String textA,
        String textB,
        String textC,
        m3.a_2 actionB,
        int width,
        int height
    ) {
        this.kind = 1;
        this.vault = vault;
        this.book = book;
        this.nameA = nameA;
        this.nameB = nameB;
        this.nameC = nameC;
        this.nameD = nameD;
        this.textA = textA;
        this.textB = textB;
        this.textC = textC;
        this.actionB = actionB;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets kind 2. Here actionB comes before the text values, and textC precedes textB, which is
     * also the order invoke() passes them to showTokenDetails.
     */
    public TokenAction2(
        Vault vault,
        AddressBook book,
        String nameA,
        String nameB,
        String nameC,
        m3.a_2 nameD,
        m3.a_2 actionB,
        m3.g_2 textA,
        e_2 textC,
        m3.a_2 textB,
        int width,
        int height
    ) {
        this.kind = 2;
        this.vault = vault;
        this.book = book;
        this.nameA = nameA;
        this.nameB = nameB;
        this.nameC = nameC;
        this.nameD = nameD;
        this.actionB = actionB;
        this.textA = textA;
        this.textC = textC;
        this.textB = textB;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets kind 0. nameD comes fourth, before nameB and nameC, which matches the argument order
     * sendScreen receives; textB and textC hold m3.a_2 callbacks here.
     */
    public TokenAction2(
        Vault vault,
        AddressBook book,
        String nameA,
        m3.a_2 nameD,
        String nameB,
        String nameC,
        String textA,
        m3.a_2 actionB,
        m3.a_2 textB,
        m3.a_2 textC,
        int width,
        int height
    ) {
        this.kind = 0;
        this.vault = vault;
        this.book = book;
        this.nameA = nameA;
        this.nameD = nameD;
        this.nameB = nameB;
        this.nameC = nameC;
        this.textA = textA;
        this.actionB = actionB;
        this.textB = textB;
        this.textC = textC;
        this.width = width;
        this.height = height;
    }

    @Override
    public Object invoke(Object composerValue, Object markerValue) {
        s0.m_2 composer = (s0.m_2) composerValue;

        // Each branch unboxes the marker separately, so it must be a non-null Integer whichever
        // kind is set.
        if (kind == 0) {
            int marker = (Integer) markerValue;

            return SendScreenKt.sendScreen(
                vault,
                book,
                nameA,
                nameD,
                nameB,
                nameC,
                (String) textA,
                actionB,
                (m3.a_2) textB,
                (m3.a_2) textC,
                width,
                height,
                composer,
                marker
            );
        }

        if (kind == 1) {
            int marker = (Integer) markerValue;

            return TokenScreensKt.showSendTokenScreen(
                vault,
                book,
                nameA,
                nameB,
                nameC,
                nameD,
                (String) textA,
                (String) textB,
                (String) textC,
                actionB,
                width,
                height,
                composer,
                marker
            );
        }

        // Reached for kind 2. textA, textC and textB are cast to the m3.g_2, e_2 and m3.a_2 types
        // that only the kind-2 constructor stores.
        int marker = (Integer) markerValue;

        return TokenScreensKt.showTokenDetails(
            vault,
            book,
            nameA,
            nameB,
            nameC,
            nameD,
            actionB,
            (m3.g_2) textA,
            (e_2) textC,
            (m3.a_2) textB,
            width,
            height,
            composer,
            marker
        );
    }
}
