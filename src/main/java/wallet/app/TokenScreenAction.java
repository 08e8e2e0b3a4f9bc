/*
 * Forwards nine captured arguments to TokenScreensKt, followed by the invoke arguments cast to
 * s0.m_2 and unboxed to int. Kind 0 calls TokenScreen, and any other kind calls runSignAndSubmit.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.vault.Vault;

/** Composable call into TokenScreensKt chosen by kind. */
public final class TokenScreenAction implements e_2 {
    public final List items;
    public final m3.c_2 onSelectA;
    public final m3.c_2 onSelectB;
    public final e_2 content;
    public final Vault vault;
    public final String nameA;
    public final String nameB;
    public final int sizeA;
    public final int sizeB;
    /**
     * Supplied by the caller; only 0 selects TokenScreen.
     */
    public final int kind;

    public TokenScreenAction(Vault vault, String nameA, String nameB, List items,
                        m3.c_2 onSelectA, m3.c_2 onSelectB, e_2 content,
                        int sizeA, int sizeB, int kind) {
        this.kind = kind;
        this.vault = vault;
        this.nameA = nameA;
        this.nameB = nameB;
        this.items = items;
        this.onSelectA = onSelectA;
        this.onSelectB = onSelectB;
        this.content = content;
        this.sizeA = sizeA;
        this.sizeB = sizeB;
    }

    @Override
    public final Object invoke(Object composer, Object scale) {
        return switch (this.kind) {
            // Both branches pass the fields in the same order, so a change to the fields has to
            // fit both target signatures; a null scale throws NullPointerException at intValue.
            default -> TokenScreensKt.runSignAndSubmit(this.vault, this.nameA, this.nameB, this.items, this.onSelectA, this.onSelectB, this.content, this.sizeA, this.sizeB, (s0.m_2)composer, ((Integer)scale).intValue());
            case 0 -> TokenScreensKt.TokenScreen(this.vault, this.nameA, this.nameB, this.items, this.onSelectA, this.onSelectB, this.content, this.sizeA, this.sizeB, (s0.m_2)composer, ((Integer)scale).intValue());
        };
    }
}
