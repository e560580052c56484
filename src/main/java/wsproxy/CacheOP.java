/*
 * A key pairs the two calls: readCache is asked for what saveCache stored under the same key.
 */
package wsproxy;

/**
 * Implemented by the app: named byte caches the engine keeps between runs.
 */
public interface CacheOP {
    public void saveCache(String key, byte[] data);
    public byte[] readCache(String key);
}
