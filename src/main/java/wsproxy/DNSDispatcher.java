/*
 * Java handle over a Go-side object named by refnum, whose one exported operation is setLogLevel.
 * With no exported fields, any two instances compare equal and share one hash.
 */
package wsproxy;

import go.Seq;

public final class DNSDispatcher implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    public DNSDispatcher(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Takes a long, the same type as Wsproxy's LogLevel constants, which run from Trace 0 to Error
     * 4.
     */
    public native void setLogLevel(long level) ;

    /**
     * Asks the native side for a new object and tracks the reference it returns.
     */
    public DNSDispatcher() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DNSDispatcher)) {
            return false;
        }
        DNSDispatcher that = (DNSDispatcher)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("DNSDispatcher").append("{");
        return b.append("}").toString();
    }
}
