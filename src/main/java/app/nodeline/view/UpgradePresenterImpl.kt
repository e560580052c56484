/*
 * Checks for upgrades by running the UpgradeCheckAction on the task runner, with an
 * UpgradeViewCallback for the result. start and checkUpgrade both send a new request each time.
 */
package app.nodeline.view

import app.core.TaskRunner
import app.login.action.UpgradeCheckAction

class UpgradePresenterImpl(
    val upgrade: UpgradeCheckAction,
    val view: UpgradeView,
    val useCase: TaskRunner
) : UpgradePresenter {
    init {
        // Registers this presenter with the view while it is still being constructed.
        this.view.apply(this)
    }

    override fun start() {
        checkUpgrade()
    }

    override fun checkUpgrade() {
        useCase.execute(upgrade, UpgradeCheckAction.UpgradeCheckRequest(), UpgradeViewCallback(this))
    }
}
