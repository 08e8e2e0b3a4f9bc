/*
 * Captures a string and, on invoke(p1), hands it with p1 to one of three handlers, casting p1 to
 * k1.t_2 for kind 0, s0.F_2 for kind 1 and EditText otherwise.
 */
package wallet.app;

import android.widget.EditText;

public final class TextInputLambda implements m3.c_2 {
    public final int kind;
    public final String text;

    public TextInputLambda(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                return HomeKt.homeTextChanged(text, (k1.t_2) p1);
            case 1:
                return MessagesKt.chatEffect(text, (s0.F_2) p1);
            default:
                return UiKt.syncEditText(text, (EditText) p1);
        }
    }
}
