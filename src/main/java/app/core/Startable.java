/*
 * Declares a single no-argument start operation, Callback's type bound.
 */
package app.core;

public interface Startable {
    void start();
}
