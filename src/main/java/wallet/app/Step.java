package wallet.app;

/**
 * Declaration order fixes ordinal() and the order of getEntries(), so place new steps with that in
 * mind.
 */
enum Step {
    FORM,
    PICK,
    SCAN,
    REVIEW,
    SENDING,
    DONE;

    private static final e3.a_2 $ENTRIES = w2.r_2.S(values());

    public static e3.a_2 getEntries() {
        return $ENTRIES;
    }
}
