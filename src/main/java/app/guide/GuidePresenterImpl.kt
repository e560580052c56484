/*
 * Connects the guide screen to two use cases. Constructing it hands the presenter to the view
 * through apply, and start runs the device login. verifyReferrerId submits the id, and both calls
 * go through the TaskRunner with a callback that holds this presenter.
 */
package app.guide

import app.core.TaskRunner
import app.login.gateway.AccountLoginUseCase
import app.login.gateway.LoginWithDeviceUseCase

internal class GuidePresenterImpl(
    val mUseCaseHandler: TaskRunner,
    val mGuideView: GuideView,
    val mLogin: LoginWithDeviceUseCase,
    val mVerifyReferrerId: AccountLoginUseCase
) : GuidePresenter {

    init {
        mGuideView.apply(this)
    }

    override fun start() {
        login()
    }

    override fun login() {
        mUseCaseHandler.execute(mLogin, LoginWithDeviceUseCase.LoginRequestValues(), LoginCallback(this))
    }

    override fun verifyReferrerId(referrerId: String) {
        mUseCaseHandler.execute(mVerifyReferrerId, AccountLoginUseCase.AccountLoginRequestValues(referrerId), ReferrerIdCallback(this))
    }
}
