/*
 * Asks the Home fragment for VPN permission, and skips this when the fragment is detached or
 * refreshState returns 2.
 */
package app.home

/**
 * Reconnects after a restart when the user's last action was to connect.
 */
internal class AutoConnectRunnable(private val fragment: HomeFragment) : Runnable {
    override fun run() {
        if (fragment.isAdded && fragment.mHomeActivity.refreshState() != 2) fragment.requestVpnPermission()
    }
}
