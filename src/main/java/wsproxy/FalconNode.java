/*
 * Java handle for a Go-side value with one exported string field, CountryCode, which is read and
 * written through native accessors. Equality, hashing and toString all go through those accessors,
 * so each call to them crosses into native code.
 */
package wsproxy;

import go.Seq;

public final class FalconNode implements Seq.Proxy
{
    public final int refnum;

    static { Wsproxy.touch(); }

    public FalconNode(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final native String getCountryCode() ;
    /**
     * Writes straight into the native object; this class keeps no Java-side copy.
     */
    public final native void setCountryCode(String v);

    public FalconNode() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FalconNode)) {
            return false;
        }
        FalconNode that = (FalconNode)o;
        java.lang.String thisCountryCode = this.getCountryCode();
        java.lang.String thatCountryCode = that.getCountryCode();
        // Null-safe comparison: two null codes count as equal, while null against a non-null code
        // does not.
        if (thisCountryCode == null) {
            if (thatCountryCode != null) {
                return false;
            }
        } else if (!thisCountryCode.equals(thatCountryCode)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
            getCountryCode()
        });
    }

    @Override public String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("FalconNode").append("{");
        // Leaves a trailing comma before the brace, for example FalconNode{CountryCode:US,}.
        b.append("CountryCode:").append(getCountryCode()).append(",");
        return b.append("}").toString();
    }
}
