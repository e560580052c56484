package app.nodeline.view

import app.core.Startable

/**
 * Checks for an app upgrade; start() runs the same check.
 */
interface UpgradePresenter : Startable {
    fun checkUpgrade()
}
