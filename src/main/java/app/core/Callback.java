/*
 * Receives a Startable-bounded object through a single apply method.
 */
package app.core;

public interface Callback<T extends Startable>{
    void apply(T t);
}
