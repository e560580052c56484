/*
 * Handles the result of the channel-list use case started by CardChannelPresenter.loadChannels,
 * reaching the screen through presenter.view cast to ChannelSelectFragment. On success it stops
 * the refresh spinner and sends one "Purchase_Channels" event per payment destination, saying
 * whether that route is available. It then fills the list from the response or, if the response
 * has none, from the fragment's current channels. Each callback returns early once the fragment is
 * detached.
 */
package app.payment.channel

import app.core.util.requireView
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.AsyncTask
import world.prima.vpn.android.pro.R
import app.pay.card.usecase.ChannelListUseCase
import app.util.TrackingUtils
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.purchase.PurchaseActivity

class ChannelListCallback(val presenter: CardChannelPresenter) : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
    override fun onSuccess(o: AsyncTask.TaskResult?) {
        // A null result gives null channels, which sends the code to the cached-list fallback
        // further down.
        val responseValues = o as ChannelListUseCase.ChannelListResponseValues?
        if (!(presenter.view as ChannelSelectFragment).isAdded) {
			return
		}
        val channels = responseValues?.channels
        if (!(presenter.view as ChannelSelectFragment).isAdded) {
			return
		}
        // requireView throws if the fragment is added but has no view.
        val refreshing = (presenter.view as ChannelSelectFragment).requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list)
		if (refreshing.isRefreshing) {
			refreshing.isRefreshing = false
		}
		// One bundle is reused for all three events, so each event carries User, Time, origin and
		// Level, and only destination is overwritten.
		val bundle = Bundle()
        bundle.putString("User", LetsApplication.apiAgent?.getRid())
        // Time is the value returned by putStringWithStamp, which also writes Device and Stamp
        // into the bundle, minus the fragment's purchaseTime.
        bundle.putLong("Time", TrackingUtils.putStringWithStamp(bundle, "Device", LetsApplication.apiAgent?.getGid(), "Stamp") - (presenter.view as ChannelSelectFragment).purchaseTime)
        bundle.putString("origin", (presenter.view as ChannelSelectFragment).purchaseFrom)
        bundle.putString("Level", (presenter.view as ChannelSelectFragment).purchaseLevel)
        // This is a hard cast, so it throws if the host is not a PurchaseActivity.
        val activity = (presenter.view as ChannelSelectFragment).activity as PurchaseActivity

        if (((presenter.view as ChannelSelectFragment).activity as? PurchaseActivity)!!.isAlipayInstalled()) {
			// alipay
			bundle.putString("destination", "alipay")
            // Result is "True" or "False" depending on availability. The bundle is passed both as
            // the first argument and as the last.
            TrackingUtils.trackEvent(bundle, "Result", "True", activity, "Purchase_Channels", bundle)
		} else {
			bundle.putString("destination", "alipay")
            TrackingUtils.trackEvent(bundle, "Result", "False", activity, "Purchase_Channels", bundle)

		}

        if ((presenter.view as ChannelSelectFragment).supportGooglePlay) {
			bundle.putString("destination", "googleplay")
            TrackingUtils.trackEvent(bundle, "Result", "True", activity, "Purchase_Channels", bundle)
		} else {
			bundle.putString("destination", "googleplay")
            TrackingUtils.trackEvent(bundle, "Result", "False", activity, "Purchase_Channels", bundle)

		}

        if ((presenter.view as ChannelSelectFragment).isWechatAvailable()) {
			bundle.putString("destination", "wechat")
            TrackingUtils.trackEvent(bundle, "Result", "True", activity, "Purchase_Channels", bundle)

		} else {
			bundle.putString("destination", "wechat")
            TrackingUtils.trackEvent(bundle, "Result", "False", activity, "Purchase_Channels", bundle)
		}
        // Server channels take priority. Otherwise the fragment's existing list is redrawn, and if
        // both are null the list is left untouched.
        if (channels != null) {
            (presenter.view as ChannelSelectFragment).populateChannels(channels)
        } else {
            val cached = (presenter.view as ChannelSelectFragment).channels
            if (cached != null) {
                (presenter.view as ChannelSelectFragment).populateChannels(cached)
			}
		}

	}

	/**
	 * Errors share the fragment's onPayError path used by card submission.
	 */
	override fun onError(errCode: Int, data: String?) {
        if (!(presenter.view as ChannelSelectFragment).isAdded) {
			return
		}
        (presenter.view as ChannelSelectFragment).onPayError(errCode, data)
	}

	override fun onStart() {
        if (!(presenter.view as ChannelSelectFragment).isAdded) {
			return
		}
        (presenter.view as ChannelSelectFragment).finishRefreshing()
	}

}
