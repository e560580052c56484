/*
 * Loads pay data through PayManager and turns its channels array into PaymentAccount objects, each
 * holding PaymentCard entries built from card_list. A refresh request marks PayManager's data
 * expired before loading.
 */
package app.pay.card.usecase

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.account.service.PayManager
import app.core.AsyncTask
import app.purchase.model.PaymentAccount
import app.purchase.model.PaymentCard
import org.json.JSONObject

/**
 * The pay channels of the services list, each with its saved cards.
 */
class ChannelListUseCase(private val payManager: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(params: TaskParams) {
        // The flag is set before load is called, so this call already sees it.
        if ((params as ChannelListRequestValues).refresh) payManager.expired = true
        payManager.load(object : PayCallbacks.PayResultCallback {
            override fun onSuccess(cardInfo: JSONObject?, pendingDialog: DialogInfo?) {
                val channels = ArrayList<PaymentAccount>()
                val array = cardInfo?.optJSONArray("channels")
                // A missing channels array gives zero rounds, so the response then holds an empty
                // list, never null.
                for (i in 0 until (array?.length() ?: 0)) {
                    // Entries that are not JSON objects are skipped.
                    val channel = array!!.optJSONObject(i) ?: continue
                    val cardList = channel.optJSONArray("card_list")
                    // A missing card_list gives no cards and non-object entries are dropped.
                    // Absent card fields become empty strings through optString.
                    val cards = (0 until (cardList?.length() ?: 0)).mapNotNull { cardList!!.optJSONObject(it) }.map {
                        PaymentCard(it.optString("card_id"), it.optString("brand"), it.optString("last4"), it.optString("card_status"))
                    }
                    // A missing cid becomes 0 through optInt.
                    channels.add(PaymentAccount(channel.optInt("cid"), channel.optString("ucid"), channel.optString("name"), cards))
                }
                // The pending dialog is not passed on.
                callback.onSuccess(ChannelListResponseValues(channels))
            }

            override fun onError(code: Int) = callback.onStart()

            override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) =
                callback.onError(code, errorMessage)
        })
    }

    class ChannelListRequestValues(val refresh: Boolean) : TaskParams

    class ChannelListResponseValues(val channels: List<PaymentAccount>?) : TaskResult
}
