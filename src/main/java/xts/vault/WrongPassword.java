package xts.vault;

import xts.i18n.Words;

/** Thrown when unlocking fails because of a wrong password. */
public final class WrongPassword extends Exception {
    public WrongPassword() {
        // The message is fixed; the exception carries no cause or details.
        super(Words.INSTANCE.t("layers_wrong_password", "wrong password"));
    }
}
