/*
 * Callback interface that takes one message string; Wsproxy.proxyCrashOP implements it natively.
 */
package wsproxy;

public interface CrashOP   {
    public void callback(String message) ;
}
