/*
 * write receives raw log bytes rather than text, returns a long, and may throw any exception back
 * to its caller.
 */
package wsproxy;

/**
 * Implemented by the app: receives the engine's log output once registered through
 * Falcon.setLogger.
 */
public interface Logger {
    public long write(byte[] data) throws Exception;
}
