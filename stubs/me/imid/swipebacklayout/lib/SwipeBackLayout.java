// Stand-in for SwipeBackLayout (me.imid.swipebacklayout, not served here): keeps the edges the
// activity allows and whether swiping is on. No swipe gesture is tracked, so screens close only
// through their own buttons and Back.
package me.imid.swipebacklayout.lib;

/**
 * A plain object here, not a view as in the library, where it is a FrameLayout.
 */
public class SwipeBackLayout {
    public static final int EDGE_LEFT = 1;

    private int edgeFlags = EDGE_LEFT;
    private boolean enableGesture = true;

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }
}
