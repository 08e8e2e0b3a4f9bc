package xts.vault;

/** Wall-clock time and time since boot. */
public interface Clocks {
    long wall();
    /**
     * Kept apart from wall() so callers choose which clock each reading uses.
     */
    long sinceBoot();
}
