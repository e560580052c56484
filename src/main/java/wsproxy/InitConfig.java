/*
 * Java handle for a Go-side value with no exported fields. The no-argument constructor asks native
 * code for a new object, the int constructor wraps an existing reference, and in both cases the
 * proxy is registered with Seq.
 */
package wsproxy;

import go.Seq;

public final class InitConfig implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    public InitConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public InitConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof InitConfig)) {
            return false;
        }
        InitConfig that = (InitConfig)o;
        return true;
    }

    /**
     * Hash of an empty array, which is always 1.
     */
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("InitConfig").append("{");
        return b.append("}").toString();
    }
}
