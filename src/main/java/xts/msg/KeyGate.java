package xts.msg;

import b3.c_2;

/**
 * Implementations supply a prompt, a deadline check and record, and a cached MsgKey.
 */
public interface KeyGate {
    Object ask(String prompt, c_2 cont);
    boolean fits(long deadline);
    void record(long deadline);
    MsgKey cached();
}
