/*
 * protectFd takes a socket file descriptor and reports success; localAddr returns an address as a
 * string.
 */
package wsproxy;

/**
 * Implemented by the app: keeps the engine's own sockets out of the tunnel.
 */
public interface Protector {
    public boolean protectFd(int fd);
    public String localAddr();
}
