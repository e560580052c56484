/*
 * Sets the pay manager's expired flag before calling load, so the load runs with it true; only
 * load errors reach the callback.
 */
package app.nodeline.usecase

import app.account.service.PayManager
import app.core.AsyncTask

class PayConfigUseCase(private val mPayRep: PayManager) :
    AsyncTask<PayConfigUseCase.PayConfigRequestValues?, AsyncTask.TaskResult>() {

    override fun doInBackground(params: PayConfigRequestValues?) {
        mPayRep.expired = true
        mPayRep.load(PayConfigCallback(this@PayConfigUseCase))
    }

    class PayConfigRequestValues : TaskParams
}
