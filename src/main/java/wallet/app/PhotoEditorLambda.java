/*
 * Runs one of two PhotoEditorKt actions on a C0.v_2 state and two s0.X_2 holders. Which action
 * runs is fixed by the constructor used, not by an explicit kind argument.
 */
package wallet.app;

public final class PhotoEditorLambda implements m3.a_2 {
    public final int kind;
    public final C0.v_2 state;
    public final s0.X_2 first;
    public final s0.X_2 second;
    /**
     * The state-first parameter order sets kind 1, which invoke routes to applyCropAction.
     */
    public PhotoEditorLambda(final C0.v_2 state, final s0.X_2 first, final s0.X_2 second) {
        this.kind = 1;
        this.state = state;
        this.first = first;
        this.second = second;
    }

    /**
     * The state-last parameter order sets kind 0, which invoke routes to undoLastEdit. Both
     * actions still receive state, first and second in that order.
     */
    public PhotoEditorLambda(final s0.X_2 first, final s0.X_2 second, final C0.v_2 state) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return PhotoEditorKt.applyCropAction(this.state, this.first, this.second);
            }
            case 0: {
                return PhotoEditorKt.undoLastEdit(this.state, this.first, this.second);
            }
        }
    }
}
