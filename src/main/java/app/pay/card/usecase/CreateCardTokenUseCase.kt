/*
 * Runs two steps one after the other in the background. Stripe first builds a card source from the
 * given params. The server's addCard then receives the token with that result, and the card and
 * dialog it returns come back in CreateCardTokenResponseValues.
 */
package app.pay.card.usecase

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.account.service.PayManager
import app.core.AsyncTask
import app.purchase.model.PaymentCard
import com.stripe.android.Stripe
import com.stripe.android.model.SourceParams
import org.json.JSONObject

/**
 * Makes a card source with Stripe and saves the card (token and source) on the server.
 */
class CreateCardTokenUseCase(private val payManager: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(params: TaskParams) {
        val values = params as CreateCardTokenRequestValues
        // This is a synchronous network call that blocks the worker, and addCard starts only after
        // it returns. Anything it throws leaves doInBackground without any callback event.
        val sourceId = values.stripe.createSourceSynchronous(values.cardSourceParams)
        payManager.remoteDataSource.addCard(values.token, sourceId, object : PayCallbacks.ProductCallback {
            override fun onSuccess(cardInfo: PaymentCard?, pendingDialog: DialogInfo?) =
                callback.onSuccess(CreateCardTokenResponseValues(cardInfo, pendingDialog))

            // The failure code is dropped and only onStart is called.
            override fun onError(code: Int) = callback.onStart()

            override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) =
                callback.onError(code, errorMessage)
        })
    }

    class CreateCardTokenRequestValues(val stripe: Stripe, val token: String, val cardSourceParams: SourceParams) : TaskParams

    class CreateCardTokenResponseValues(val cardInfo: PaymentCard?, val response: DialogInfo?) : TaskResult
}
