/*
 * Non-instantiable holder; the private constructor blocks creating any instance.
 */
package core;

public final class CoreUtils {
    private CoreUtils() {}
}
