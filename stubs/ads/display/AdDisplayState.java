// Stand-in for the ads SDK's display state (ads.display, not served here): there are no ads, so
// nothing is prepared and no ad is ever showing.
package ads.display;

public final class AdDisplayState {
    private AdDisplayState() {
    }

    public static void prepare() {
    }

    public static boolean isShowing() {
        return false;
    }
}
