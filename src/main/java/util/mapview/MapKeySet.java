/*
 * Read-only set view over a c_2 map. Its size comes from the map's M field, membership is
 * delegated to containsKey, and iteration starts from rootKey. EMPTY shares one static instance
 * whose root key and value are both z0.b_2.a.
 */
package util.mapview;

import V.C_2;

import X2.h_2;

import java.util.Iterator;

import v0.e_2;

import x0.c_2;

public final class MapKeySet extends h_2 implements e_2 {
    public static final MapKeySet EMPTY;
    public final Object rootKey;
    public final Object rootValue;
    public final c_2 map;

    static {
        z0.b_2 end = z0.b_2.a;
        EMPTY = new MapKeySet(end, end, c_2.N);
    }

    public MapKeySet(Object obj, Object obj2, c_2 c_2Var) {
        this.rootKey = obj;
        this.rootValue = obj2;
        this.map = c_2Var;
    }

    @Override
    public final int a() {
        return this.map.M;
    }

    @Override
    public final boolean contains(Object element) {
        return this.map.containsKey(element);
    }

    @Override
    public final Iterator iterator() {
        // Each call creates a new iterator seeded with rootKey, so separate iterations do not
        // share position.
        return new C_2(this.rootKey, this.map);
    }
}
