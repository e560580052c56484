// Stand-in for falconapi.Falconapi of the backend client library (absent): makes the API agent.
package falconapi;

public abstract class Falconapi {
    private Falconapi() {}

    /** config: {"system":{...},"client":{"version","package"},"user":{"gid","rid"}}. */
    public static ApiAgent newApiAgent(String config, Logger logger, PersistentStorageOP storage, CrashCb crashCb) {
        return new ApiAgent(config, logger, storage, crashCb);
    }
}
