/*
 * Wraps a Go-side object's reference number. The constructor registers this proxy with
 * Seq.trackGoRef, and incRefnum raises the Go reference count before returning the same number.
 */
package wsproxy;

import go.Seq;

/**
 * Java handle for a Go-side engine context, as returned by Wsproxy.newFalconContext.
 */
public final class FalconContext implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    public FalconContext(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
}
