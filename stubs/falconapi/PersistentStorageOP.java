// Stand-in for falconapi.PersistentStorageOP of the backend client library (absent): the app's
// storage in which the agent keeps its state (the device's gid/rid).
package falconapi;

public interface PersistentStorageOP {
    boolean isExist();

    byte[] read();

    long write(byte[] bs);
}
