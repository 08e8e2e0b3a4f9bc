/*
 * Captures an R0.f_2 value, a title, an m3.a_2 action and a count, and on invoke(p1, p2) forwards
 * them with p1 cast to s0.m_2 and p2 unboxed to int to one of three row or section functions. The
 * first constructor fixes kind 1; the second takes spec and title in swapped order and the kind
 * from the caller.
 */
package wallet.app;

import m3.e_2;

public final class ScreenBuilderLambda implements e_2 {
    public final int kind;
    public final R0.f_2 spec;
    public final String title;
    public final m3.a_2 action;
    public final int count;

    /**
     * Always yields kind 1, so invoke calls homeRow.
     */
    public ScreenBuilderLambda(R0.f_2 spec, String title, m3.a_2 action, int count) {
        this.kind = 1;
        this.spec = spec;
        this.title = title;
        this.action = action;
        this.count = count;
    }

    public ScreenBuilderLambda(String title, R0.f_2 spec, m3.a_2 action, int count, int kind) {
        this.kind = kind;
        this.title = title;
        this.spec = spec;
        this.action = action;
        this.count = count;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Kind 0 calls showSmallPrimary, kind 1 homeRow, and any other kind homeSection; all three
        // receive spec, title, action and count, then the two invoke arguments.
        switch (kind) {
            case 0:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.a_2 action = this.action;
                    int count = this.count;
                    String title = this.title;
                    return AddressBookScreenKt.showSmallPrimary(spec, title, action, count, composer, intValue);
                }
            case 1:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.a_2 action = this.action;
                    int count = this.count;
                    return HomeKt.homeRow(spec, title, action, count, composer, intValue);
                }
            default:
                {
                    s0.m_2 composer = (s0.m_2) p1;
                    int intValue = (Integer) p2;
                    m3.a_2 action = this.action;
                    int count = this.count;
                    String title = this.title;
                    return HomeKt.homeSection(spec, title, action, count, composer, intValue);
                }
        }
    }
}
