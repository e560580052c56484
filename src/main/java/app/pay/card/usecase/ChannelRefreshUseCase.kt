/*
 * Marks PayManager's data expired and calls load, reporting only that the load finished. The
 * loaded JSON and dialog are dropped, and the response is empty.
 */
package app.pay.card.usecase

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.account.service.PayManager
import app.core.AsyncTask
import org.json.JSONObject

/**
 * Reloads the services list from the server (after a card was added or removed).
 */
class ChannelRefreshUseCase(private val payManager: PayManager) : AsyncTask<AsyncTask.TaskParams?, AsyncTask.TaskResult>() {

    /**
     * params may be null and is never read.
     */
    override fun doInBackground(params: TaskParams?) {
        payManager.expired = true
        payManager.load(object : PayCallbacks.PayResultCallback {
            override fun onSuccess(cardInfo: JSONObject?, pendingDialog: DialogInfo?) =
                callback.onSuccess(ChannelRefreshResponseValues())

            // The failure code is lost, because onStart is called with nothing.
            override fun onError(code: Int) = callback.onStart()

            override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) =
                callback.onError(code, errorMessage)
        })
    }

    class ChannelRefreshResponseValues : TaskResult
}
