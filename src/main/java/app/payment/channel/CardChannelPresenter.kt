/*
 * Connects the payment-channel screen to four use cases: listing channels, refreshing them,
 * creating a card token and deleting a card. Each request runs through the shared TaskRunner with
 * a callback built for that call. Every callback casts view to ChannelSelectFragment and returns
 * early when the fragment is no longer added, because results can arrive after it has been
 * detached. After a card is added or deleted, updateServices is reached through the fragment's
 * presenter, while list loading is handed to ChannelListCallback.
 */
package app.payment.channel

import app.core.util.requireView
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.AsyncTask
import app.core.TaskRunner
import app.nodeline.view.RxBus
import app.pay.card.usecase.ChannelListUseCase
import app.pay.card.usecase.ChannelRefreshUseCase
import app.pay.card.usecase.CreateCardTokenUseCase
import app.pay.card.usecase.DeleteCardUseCase
import app.purchase.ChannelChangedEvent
import app.purchase.PurchaseBFragment
import app.util.TrackingUtils
import com.stripe.android.Stripe
import com.stripe.android.model.SourceParams
import world.letsgo.booster.android.purchase.PurchaseActivity
import world.prima.vpn.android.pro.R

/**
 * view must really be a ChannelSelectFragment: every callback casts it without a check, so any
 * other ChannelSelectView implementation would throw ClassCastException as soon as a callback
 * runs.
 */
class CardChannelPresenter (val useCaseHandler: TaskRunner,
                            val createCardTokenUseCase: CreateCardTokenUseCase,
                            val channelRefreshUseCase: ChannelRefreshUseCase,
                            val channelListUseCase: ChannelListUseCase,
                            val deleteCardUseCase: DeleteCardUseCase,
                            val view: ChannelSelectView) : ChannelSelectPresenter {
    init {
        view.apply(this)
    }

    /**
     * position is the card's index in the adapter list. When clearSelection is true, the selection
     * is reset, the remembered card keys are blanked and the user is asked to pick a channel
     * again.
     */
    fun deleteCard(cardId: String, position: Int, clearSelection: Boolean) {
        val requestValues = DeleteCardUseCase.DeleteCardRequestValues(cardId)
		val callback = object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
			override fun onStart() {
                // onStart touches fragment views, so it does nothing once the fragment is
                // detached.
                if (!(view as ChannelSelectFragment).isAdded) {
					return
				}
                (view as ChannelSelectFragment).finishRefreshing()
			}
			override fun onSuccess(o: AsyncTask.TaskResult?) {
                // The cast is not nullable, so a null or differently typed result throws here,
                // before the isAdded check.
                val response = o as DeleteCardUseCase.DeleteCardResponseValues
                if (!(view as ChannelSelectFragment).isAdded) {
					return
				}
                if ((view as ChannelSelectFragment).isAdded && (view as ChannelSelectFragment).activity != null) {
                    (view as ChannelSelectFragment).hideProgress()
                    val adapter = (view as ChannelSelectFragment).channelAdapter
                    if (adapter != null) {
                        val list = adapter.channels
                        if (list != null) {
                            try {
                                // The backing list is changed first. An out-of-range position
                                // throws inside the try, and the empty catch lets the preference,
                                // tracking and refresh steps below still run.
                                list.removeAt(position)
                                val recyclerView = adapter.recyclerView
                                // Notifying a RecyclerView while it computes layout throws, so
                                // notifications are skipped then, even though the row is already
                                // gone from the list.
                                if (recyclerView != null && !recyclerView.isComputingLayout) {
                                    adapter.notifyItemRemoved(position)
                                    // This rebinds the rows that shifted up. For example, deleting
                                    // index 1 of 4 leaves 3 channels, so rows are rebound from
                                    // index 1 with a count of 3.
                                    adapter.notifyItemRangeChanged(position, adapter.channels!!.size)
                                }
                                // -1 stands for no selected row in the adapter.
                                if (clearSelection) adapter.selectedPosition = -1
                            } catch (ignored: Exception) {
                            }
                        }
                    }

                    if (clearSelection) {
                        // ChannelChangedEvent tells RxBus subscribers that the selected channel
                        // changed. The four keys below are then written as empty strings in the
                        // private "Lets_events" preferences, and the host activity is cast to
                        // PurchaseActivity.
                        RxBus.default.post(ChannelChangedEvent())
                        TrackingUtils.putPreference((view as ChannelSelectFragment).activity as PurchaseActivity, "Lets_events", Context.MODE_PRIVATE, "remember_default_pay_channel", "")
                        TrackingUtils.putPreference((view as ChannelSelectFragment).activity as PurchaseActivity, "Lets_events", Context.MODE_PRIVATE, "user_select_pay_band", "")
                        TrackingUtils.putPreference((view as ChannelSelectFragment).activity as PurchaseActivity, "Lets_events", Context.MODE_PRIVATE, "user_select_band_last4", "")
                        TrackingUtils.putPreference((view as ChannelSelectFragment).activity as PurchaseActivity, "Lets_events", Context.MODE_PRIVATE, "user_select_cardID", "")
                        val message = ((view as ChannelSelectFragment).activity as PurchaseActivity).getString(R.string.toast_pay_select_one_channel)
                        (view as ChannelSelectFragment).showMessage(message)
                    }

                    (view as ChannelSelectFragment).trackEvent("API_SUCCESS_CARD", "success", "services/cards")
                    ((view as ChannelSelectFragment).presenter as CardChannelPresenter?)?.updateServices()
                }
                // This sits outside the activity check, so a response is shown whenever the
                // fragment is added, even if its activity is null.
                response.response?.let((view as ChannelSelectFragment)::showPaymentResult)
			}
			override fun onError(errCode: Int, data: String?) {
                if (!(view as ChannelSelectFragment).isAdded) {
					return
				}
                // Because the fragment is still added, the pull-to-refresh spinner can be stopped
                // here. requireView still throws if its view is gone.
                if (!(view as ChannelSelectFragment).isAdded) {
                    return
				}
                val refreshing = (view as ChannelSelectFragment).requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list)
				if (refreshing.isRefreshing) {
					refreshing.isRefreshing = false
				}
                (view as ChannelSelectFragment).trackEvent("API_ERROR_CARD", (view as ChannelSelectFragment).formatErrorCode(errCode), "services/cards")
                (view as ChannelSelectFragment).hideProgress()
                // The server text is shown only when it is non-null and non-empty.
                if (!TextUtils.isEmpty(data)) {
                    (view as ChannelSelectFragment).showMessage(data!!)
				}
			}
		}

		// The runner drives the callback's onStart, onSuccess and onError for this deletion.
		useCaseHandler.execute(deleteCardUseCase,
				requestValues, callback)
	}

	/**
	 * The first load does not ask for a forced refresh.
	 */
	override fun start() = loadChannels(false)

	/**
	 * refresh travels inside the request values, and ChannelListCallback handles the outcome.
	 */
	override fun loadChannels(refresh: Boolean) {
        val requestValues = ChannelListUseCase.ChannelListRequestValues(refresh)
		val callback = ChannelListCallback(
				this)
		useCaseHandler.execute(channelListUseCase,
				requestValues, callback)


	}

	/**
	 * The Stripe instance, token and card SourceParams are passed together to
	 * CreateCardTokenUseCase.
	 */
	fun submitCard(stripe: Stripe, token: String, cardSourceParams: SourceParams) {
		val requestValues = CreateCardTokenUseCase.CreateCardTokenRequestValues(stripe,
				token, cardSourceParams)
		val callback = object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
			override fun onStart() {
                if (!(view as ChannelSelectFragment).isAdded) {
					return
				}
                (view as ChannelSelectFragment).finishRefreshing()
			}
			override fun onSuccess(o: AsyncTask.TaskResult?) {
                val responseValues = o as CreateCardTokenUseCase.CreateCardTokenResponseValues?
                if (!(view as ChannelSelectFragment).isAdded) {
					return
				}
				// cardInfo may be null here, but it is dereferenced with !! when both a target
				// fragment and an activity exist, so a success in that case must carry card info.
				val cardInfo = responseValues?.cardInfo
                if ((view as ChannelSelectFragment).isAdded) {
                    val dialog = (view as ChannelSelectFragment).addCardDialog
                    // The add-card dialog is closed only if it is still showing.
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                    ((view as ChannelSelectFragment).presenter!! as CardChannelPresenter).updateServices()
                    (view as ChannelSelectFragment).trackEvent("API_SUCCESS_CARD", "success", "services/cards")
                    (view as ChannelSelectFragment).hideProgress()
                    // The new card is reported back only when the fragment has a target. Brand,
                    // last4 and cardId are remembered as the selected card, and
                    // dismissMoreChannels runs only while an activity is present.
                    if ((view as ChannelSelectFragment).targetFragment != null) {
                        if ((view as ChannelSelectFragment).activity != null) {
                            (view as ChannelSelectFragment).dismissMoreChannels((view as ChannelSelectFragment).activity!!)
                            TrackingUtils.putPreference((view as ChannelSelectFragment).activity as PurchaseActivity, "Lets_events", Context.MODE_PRIVATE, "user_select_pay_band", cardInfo!!.brand)
                            TrackingUtils.putPreference((view as ChannelSelectFragment).activity as PurchaseActivity, "Lets_events", Context.MODE_PRIVATE, "user_select_band_last4", cardInfo.last4)
                            TrackingUtils.putPreference((view as ChannelSelectFragment).activity as PurchaseActivity, "Lets_events", Context.MODE_PRIVATE, "user_select_cardID", cardInfo.cardId)
                        }
                        // The target receives the request code and RESULT_OK, with the card under
                        // "add_credit_card_info".
                        val data = Intent()
                        data.putExtra("add_credit_card_info", cardInfo)
                        (view as ChannelSelectFragment).targetFragment!!.onActivityResult(
                                PurchaseBFragment.PURCHASE_CHANNEL_SELECT, Activity.RESULT_OK, data)
                    }
                }
                // Any response attached to the result is shown after the fragment work, and only
                // if the fragment was still added.
                responseValues?.response?.let((view as ChannelSelectFragment)::showPaymentResult)

			}
			// Failures go to the fragment's shared onPayError handling.
			override fun onError(errCode: Int, data: String?) {
                if (!(view as ChannelSelectFragment).isAdded) {
					return
				}
                (view as ChannelSelectFragment).onPayError(errCode, data)
			}
		}

		useCaseHandler.execute(createCardTokenUseCase,
				requestValues, callback)
	}


    /**
     * ChannelRefreshUseCase runs with null request values. Only onStart touches the UI; success
     * and error leave the screen as it is.
     */
    fun updateServices() {

        val callback = object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
			override fun onStart() {
                if (!(view as ChannelSelectFragment).isAdded) {
					return
				}
                (view as ChannelSelectFragment).finishRefreshing()
			}

			override fun onSuccess(o: AsyncTask.TaskResult?) {
                val responseValues = o as ChannelRefreshUseCase.ChannelRefreshResponseValues?
			}

			override fun onError(errCode: Int, data: String?) {

			}
		}

		useCaseHandler.execute(channelRefreshUseCase, null, callback)

	}

}
