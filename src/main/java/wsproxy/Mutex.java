/*
 * Java handle to a Go-side lock; lock, unlock and tryLock run natively on the object named by
 * refnum. Because equals ignores refnum, two handles to different locks still compare equal, so
 * use == to tell them apart.
 */
package wsproxy;

import go.Seq;

public final class Mutex implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    public Mutex(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public native void lock() ;

    public native void unlock() ;

    public native boolean tryLock() ;

    /**
     * Creates a new native object and tracks its reference.
     */
    public Mutex() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Mutex)) {
            return false;
        }
        Mutex that = (Mutex)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("Mutex").append("{");
        return b.append("}").toString();
    }
}
