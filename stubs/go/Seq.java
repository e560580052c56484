// Stand-in for gomobile's Java runtime (go.Seq), which ships with the absent native Go engine: the
// members the wsproxy bindings call. It loads no native library; the engine itself is stood in for
// under Robolectric (stubs/robolectric).
package go;

public class Seq {
    /** Every Java object that stands for a Go object (or is handed to Go) is one. */
    public interface GoObject {
        int incRefnum();
    }

    /** A Java wrapper of an object that lives on the Go side, named by its refnum. */
    public interface Proxy extends GoObject {
    }

    /** Forces class initialisation; with no native library there is nothing else to set up. */
    public static void touch() {
    }

    /** Called when a wrapper for a Go object is made. No Go side holds counts here. */
    public static void trackGoRef(int refnum, GoObject obj) {
    }

    /** Called when a wrapper is handed back to Go. No Go side holds counts here. */
    public static void incGoRef(int refnum, GoObject obj) {
    }
}
