/*
 * Sends the card id to the remote data source's deleteCard and wraps the optional server dialog in
 * DeleteCardResponseValues. A failure becomes onStart, and a server error keeps only its code and
 * message.
 */
package app.pay.card.usecase

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.account.service.PayManager
import app.core.AsyncTask
import org.json.JSONObject

/**
 * Removes a saved card on the server.
 */
class DeleteCardUseCase(private val payManager: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(params: TaskParams) {
        // Params must be DeleteCardRequestValues, or the cast throws before any request is made.
        payManager.remoteDataSource.deleteCard((params as DeleteCardRequestValues).cardId, object : PayCallbacks.ResultCallback {
            override fun onSuccess(pendingDialog: DialogInfo?) = callback.onSuccess(DeleteCardResponseValues(pendingDialog))

            override fun onError(code: Int) = callback.onStart()

            override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) =
                callback.onError(code, errorMessage)
        })
    }

    class DeleteCardRequestValues(val cardId: String) : TaskParams

    class DeleteCardResponseValues(val response: DialogInfo?) : TaskResult
}
