package app.nodeline.view

import app.core.TaskRunner
import app.login.action.UpgradeCheckAction

class UpgradePresenter(
    val upgrade: UpgradeCheckAction,
    val view: NodeLineView,
    val useCase: TaskRunner
) : NodeLinePresenter {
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
