/*
 * Names eleven modes, whose ordinals run from MAIN at 0 to FORGET at 10.
 */
package wallet.app;

public enum Mode {
    MAIN,
    SECURITY,
    RENAME,
    VIEW,
    TEST,
    CHANGE,
    FINGER,
    KEYTYPE,
    MESSAGING,
    REMOVE,
    FORGET,
}
