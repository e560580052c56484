/*
 * Java handle for the main native engine. It is built from four callback objects and a config
 * string, then driven through start, updateConfig and stop, while the getters return status
 * strings. Every call crosses into native code through the refnum held here, and the callbacks
 * passed at construction are the way that code reaches back into Java.
 */
package wsproxy;

import go.Seq;

public final class Falcon implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    public Falcon(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Declared to throw, so a native failure can reach Java as an Exception and not only as a
     * false result.
     */
    public native boolean start(String config) throws Exception;

    public native void stop() ;

    public native boolean updateConfig(String config) throws Exception;

    public native String getCountry() ;

    public native String getState() ;

    public native String getLinkInfo() ;

    public native String getMemInfo() ;

    public native void setLogger(Logger logger) ;

    public native void setCrashCallback(CrashOP callback) ;

    public native void setLogLevel(long level) ;

    public static native int __NewFalcon(Protector protector, ProxyCallback callback, TunController controller, CacheOP cacheOp, String config);

    /**
     * The native call creates the object and returns its reference number, which is then
     * registered with Seq.
     */
    public Falcon(Protector protector, ProxyCallback callback, TunController controller, CacheOP cacheOp, String config) {
        this.refnum = __NewFalcon(protector, callback, controller, cacheOp, config);
        Seq.trackGoRef(refnum, this);
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Falcon)) {
            return false;
        }
        Falcon that = (Falcon)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("Falcon").append("{");
        return b.append("}").toString();
    }
}
