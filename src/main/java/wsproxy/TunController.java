/*
 * start takes an address and a DNS string and, like stop, reports success; read and write move raw
 * bytes; getAndroidTunFD returns the descriptor as a long.
 */
package wsproxy;

/**
 * Implemented by the app: opens and closes the tun device and hands its descriptor to the engine.
 */
public interface TunController {
    public boolean start(String address, String dns);
    public boolean stop();
    public byte[] read(long size);
    public void write(byte[] data, long length);
    public long getAndroidTunFD();
}
