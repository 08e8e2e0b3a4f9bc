/*
 * Captures a string and a callback and, on invoke(p1), passes them with p1 to one of two functions
 * chosen by kind, casting p1 to the type that function needs.
 */
package wallet.app;

import android.content.Context;

public final class CharInputLambda implements m3.c_2 {
    public final int kind;
    public final String text;
    public final m3.c_2 callback;

    public CharInputLambda(int kind, String text, m3.c_2 callback) {
        this.kind = kind;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                {
                    // Unboxing a null p1 throws NullPointerException, and a p1 that is not a
                    // Character throws ClassCastException.
                    char charValue = (Character) p1;
                    return UiKt.appendCharIfShort(text, callback, charValue);
                }
            default:
                {
                    Context context = (Context) p1;
                    return VaultScreenKt.privateTextArea(text, callback, context);
                }
        }
    }
}
