/*
 * Holds fixed settings: a minimum pool size, a map of default values keyed by setting name, and a
 * singleton whose getter returns that same static map.
 */
package alneza;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class Config {
    public static final int MIN_POOL_BOXES = 2;


    private Config() {}

    static public final Config INSTANCE = new Config();

    /** Default setting values, keyed by setting name. */
    public static final Map<String, Object> DEFAULTS = MapsKt.mapOf(
            new Pair<String, Object>("min_drops", 500),
            new Pair<String, Object>("per_extra_chunk_drops", 2333),
            new Pair<String, Object>("scan_interval_s", 300),
            new Pair<String, Object>("prekey_min_days", 5),
            new Pair<String, Object>("prekey_max_days", 10),
            new Pair<String, Object>("pool", CollectionsKt.emptyList())
    );

    /**
     * Returns the static DEFAULTS map itself, so instance and static access read the same entries.
     */
    public final Map<String, Object> getDEFAULTS() {
        return DEFAULTS;
    }

}
