/*
 * Renders one captured string through addressRow when branch is 0, or through labelText for any
 * other value, passing along the composer and int given at invoke time.
 */
package wallet.app;

import m3.e_2;

public final class MessageOrUiAction implements e_2 {
    public final int branch;
    public final String address;

    public MessageOrUiAction(String address, int branch) {
        this.branch = branch;
        this.address = address;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.branch;
        s0.m_2 composer = (s0.m_2) obj;
        // Unboxing the second argument throws NullPointerException if it is null.
        int changed = (Integer) obj2;
        switch (i) {
            case 0:
                return MessagesKt.addressRow(this.address, composer, changed);
            default:
                return UiKt.labelText(this.address, composer, changed);
        }
    }
}
