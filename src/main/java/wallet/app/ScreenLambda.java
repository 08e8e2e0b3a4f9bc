/*
 * Captures a name, an m3.c_2 action and a count, and on invoke(p1, p2) passes them with p1 as
 * s0.m_2 and p2 as int to one of three field functions chosen by kind.
 */
package wallet.app;

import m3.e_2;

public final class ScreenLambda implements e_2 {
    public final int kind;
    public final String name;
    public final m3.c_2 action;
    public final int count;

    public ScreenLambda(String name, m3.c_2 action, int count, int kind) {
        this.kind = kind;
        this.name = name;
        this.action = action;
        this.count = count;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int kind = this.kind;
        // Both casts happen before dispatch, so a wrong argument type fails the same way for every
        // kind.
        s0.m_2 composer = (s0.m_2) p1;
        int intValue = (Integer) p2;
        // Kind 0 is renderSearchField, kind 1 rerunSeedEntry, any other kind
        // renderPrivateTextArea; the argument order is the same for all three.
        switch (kind) {
            case 0:
                {
                    m3.c_2 action = this.action;
                    int count = this.count;
                    return AddressBookScreenKt.renderSearchField(name, action, count, composer, intValue);
                }
            case 1:
                {
                    m3.c_2 action = this.action;
                    int count = this.count;
                    return SecretEntryKt.rerunSeedEntry(name, action, count, composer, intValue);
                }
            default:
                {
                    m3.c_2 action = this.action;
                    int count = this.count;
                    return VaultScreenKt.renderPrivateTextArea(name, action, count, composer, intValue);
                }
        }
    }
}
