/*
 * Reposts itself on the fragment's main handler in pollIntervalMs steps until the delay has
 * passed, and stops early once the fragment is detached.
 */
package app.home

/**
 * Keeps the fast spinner for animationDelay seconds, then shows the service's state; while that is
 * still "connecting", refreshVpnState starts another round.
 */
internal class VpnStatusCountdownRunnable(private val fragment: HomeFragment) : Runnable {
    private var waitedMs = 0L

    override fun run() {
        with(fragment) {
            if (!isAdded) return
            // With animationDelay 3 and pollIntervalMs 500, it reposts six times, from 0 to 2500
            // ms, and ends the spinner on the seventh run. waitedMs is never reset.
            if (waitedMs < animationDelay * 1000) {
                waitedMs += pollIntervalMs
                mainHandler.postDelayed(this@VpnStatusCountdownRunnable, pollIntervalMs.toLong())
                return
            }
            setLoadingAnimation(false)
            refreshVpnState()
        }
    }
}
