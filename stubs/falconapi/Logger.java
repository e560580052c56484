// Stand-in for falconapi.Logger of the backend client library (absent): where the agent writes its log.
package falconapi;

public interface Logger {
    long write(byte[] p);
}
