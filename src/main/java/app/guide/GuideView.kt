package app.guide

import app.core.Callback

/**
 * Receives its GuidePresenter via apply, which GuidePresenterImpl calls when constructed.
 */
internal interface GuideView : Callback<GuidePresenter> {
    fun handleInviteResult(resultCode: Int, tipMsg: String)

    fun showWarningDialog()
}
