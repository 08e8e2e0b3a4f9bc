/*
 * Dispatches on mode to one of three render functions. The stored item is cast to m3.a_2 for mode
 * 0, to Entry for mode 1 and to List otherwise, and the stored index is passed just before the
 * invoke arguments.
 */
package wallet.app;

import java.util.List;

import m3.e_2;

import xts.node.Entry;

public final class KitHandler implements e_2 {
    public final int mode;
    public final Object item;
    public final int index;

    /**
     * Index comes first and mode second, unlike the field order; the item is not checked until
     * invoke casts it.
     */
    public KitHandler(int index, int mode, Object item) {
        this.mode = mode;
        this.item = item;
        this.index = index;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int mode = this.mode;
        s0.m_2 composer = (s0.m_2) p1;
        int n = (int) p2;
        switch (mode) {
            case 0: return DeviceCheckScreenKt.renderDeviceCheckScreen((m3.a_2) this.item, this.index, composer, n);
            case 1: return HomeKt.historyEntryRow((Entry) this.item, this.index, composer, n);
            default: return KitKt.choiceList((List) this.item, this.index, composer, n);
        }
    }
}
