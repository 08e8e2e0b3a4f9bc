/*
 * Single-argument callback that forwards its value, with the stored Android context and state, to
 * onMessagingToggled when kind is 0 or to bubbleImage otherwise.
 */
package wallet.app;

import android.content.Context;
import android.net.Uri;

public final class MessagesAction2 implements m3.c_2 {
    // Picks which screen function invoke() calls.
    public final int kind;
    public final Context context;
    public final s0.X_2 state;

    public MessagesAction2(Context context, s0.X_2 state, int kind) {
        this.kind = kind;
        this.context = context;
        this.state = state;
    }

    /**
     * The argument is cast before the call, so it must be a Boolean for kind 0 and a Uri for any
     * other kind.
     */
    @Override
    public Object invoke(Object value) {
        if (kind == 0) {
            return MessagesKt.onMessagingToggled(context, state, (Boolean) value);
        }

        return MessagesKt.bubbleImage(context, state, (Uri) value);
    }
}
