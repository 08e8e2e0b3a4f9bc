package wallet.app;

enum View {
    LIST,
    CHAT,
    NEW,
    NEW_GROUP,
    MEMBERS,
    SETTINGS,
    SWITCH_ON,
    SWITCH_OFF,
    MOVE_OUT,
    MOVE_IN,
    LINK;

    /**
     * Built once from values(), so entries follow declaration order, and reordering constants
     * reorders it.
     */
    private static final e3.a_2 $ENTRIES = w2.r_2.S(values());

    public static e3.a_2 getEntries() {
        return $ENTRIES;
    }
}
