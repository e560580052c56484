package app.guide

import app.core.Startable

/**
 * Presenter contract for the guide screen: device login and the inviter (referrer) id check.
 */
internal interface GuidePresenter : Startable {
    fun login()

    fun verifyReferrerId(referrerId: String)
}
