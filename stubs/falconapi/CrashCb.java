// Stand-in for falconapi.CrashCb of the backend client library (absent): told when the agent fails.
package falconapi;

public interface CrashCb {
    void callback(String msg);
}
