/*
 * Java handle for a Go-side value named by refnum, with no exported fields. Equality and hashing
 * therefore compare nothing: any two instances are equal and every hash is 1.
 */
package wsproxy;

import go.Seq;

public final class ActiveConfig implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    /**
     * Wraps an existing reference number and registers this proxy with Seq under it.
     */
    public ActiveConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public ActiveConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ActiveConfig)) {
            return false;
        }
        ActiveConfig that = (ActiveConfig)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("ActiveConfig").append("{");
        return b.append("}").toString();
    }
}
