/*
 * Java handle for a Go-side value with two string fields, Version and UpdateURL, each read and
 * written through native accessors. Two instances are equal when both fields match under a
 * null-safe comparison. hashCode combines the same two values, so it stays consistent with equals.
 */
package wsproxy;

import go.Seq;

public final class FalconUpdate implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    public FalconUpdate(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final native String getVersion() ;
    /**
     * Each setter writes through to the native object at once.
     */
    public final native void setVersion(String v);

    public final native String getUpdateURL() ;
    public final native void setUpdateURL(String v);

    public FalconUpdate() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FalconUpdate)) {
            return false;
        }
        FalconUpdate that = (FalconUpdate)o;
        // Version is compared first and a mismatch returns early, so UpdateURL is fetched across
        // the native boundary only when the versions agree.
        java.lang.String thisVersion = this.getVersion();
        java.lang.String thatVersion = that.getVersion();
        if (thisVersion == null) {
            if (thatVersion != null) {
                return false;
            }
        } else if (!thisVersion.equals(thatVersion)) {
            return false;
        }
        java.lang.String thisUpdateURL = this.getUpdateURL();
        java.lang.String thatUpdateURL = that.getUpdateURL();
        // Same null handling as Version: two nulls count as equal.
        if (thisUpdateURL == null) {
            if (thatUpdateURL != null) {
                return false;
            }
        } else if (!thisUpdateURL.equals(thatUpdateURL)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Arrays.hashCode folds Version first and then UpdateURL, so swapping the two values gives
        // a different hash.
        return java.util.Arrays.hashCode(new Object[] {
            getVersion(), 
            getUpdateURL()
        });
    }

    @Override public String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("FalconUpdate").append("{");
        // Every field is followed by a comma, the last one included.
        b.append("Version:").append(getVersion()).append(",");
        b.append("UpdateURL:").append(getUpdateURL()).append(",");
        return b.append("}").toString();
    }
}
