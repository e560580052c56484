/*
 * Starts the service package query: optionally marks PayManager's data as expired, then loads it
 * with a ServicePackageCallback filtering for the requested channel ucid.
 */
package app.payment.billing

import app.core.AsyncTask
import app.account.service.PayManager
import app.purchase.model.Order
import app.purchase.model.PaymentAccount

/**
 * 服务套餐价格查询
 */
class ServicePackageUseCase(private val payManager: PayManager) : AsyncTask<AsyncTask.TaskParams?, AsyncTask.TaskResult>() {

    override fun doInBackground(requestValues: TaskParams?) {
        val mRequestValues = requestValues as ServicePackageRequestValues?
        if (mRequestValues != null && mRequestValues.refresh) {
            // expired is set before load is called, and only when refresh is true; a false flag or
            // null request leaves it untouched.
            payManager.expired = true
        }
        // A null request or null ucid falls back to an empty ucid.
        val channelUcid = mRequestValues?.channelUcid ?: ""
        payManager.load(ServicePackageCallback(this, channelUcid))
    }

    class ServicePackageRequestValues(val refresh: Boolean, val channelUcid: String?) : TaskParams

    class ServicePackageResponseValues(val order: Order?, val channel: PaymentAccount?, val defaultDay: Int?) : TaskResult
}
