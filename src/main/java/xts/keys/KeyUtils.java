/*
 * Holds no members, and the private constructor stops any instance from being created.
 */
package xts.keys;

public final class KeyUtils {

    private KeyUtils() {}
}
