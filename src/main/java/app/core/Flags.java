/*
 * Holds one application-wide Boolean constant, set to true.
 */
package app.core;

public final class Flags {
    public static final Boolean ENABLED=Boolean.valueOf(true);
}
