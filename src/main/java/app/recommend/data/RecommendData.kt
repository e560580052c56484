/*
 * Turns the account service's referrer JSON into a RecommendResponse in the task runner's
 * background. The repository's success, failure and error outcomes reach the task callback as
 * onSuccess, onStart and onError. The request's refresh flag goes straight to getReferrer.
 */
package app.recommend.data

import app.account.service.AccountService
import app.account.service.AccountServiceImpl
import app.core.AsyncTask
import app.recommend.item.RecommendItem
import org.json.JSONObject

/**
 * Reads the referrer list (android30/device/promotion) through the account repository: the
 * cached copy unless the request asks for a refresh.
 */
class RecommendData(private val accountRepository: AccountServiceImpl) :
    AsyncTask<RecommendData.RecommendRequest, RecommendData.RecommendResponse>() {

    override fun doInBackground(params: RecommendRequest) {
        accountRepository.getReferrer(params.refresh, object : AccountService.GetReferrerCallback {
            override fun onSuccess(json: JSONObject) {
                val list = json.optJSONArray("referrers")
                val referrers = ArrayList<RecommendItem>()
                // A missing "referrers" array gives zero rounds and an empty list, so list!! below
                // runs only on a non-null array.
                for (i in 0 until (list?.length() ?: 0)) {
                    val item = list!!.getJSONObject(i)
                    // Missing fields fall back to "" for user and to 0 for hours and timestamp.
                    referrers.add(RecommendItem(item.optString("user"), item.optLong("hours"), item.optLong("timestamp")))
                }
                // A missing invitees or hours reads as 0, and a missing share_msg reads as null
                // because of the explicit fallback.
                callback.onSuccess(
                    RecommendResponse(json.optInt("invitees"), json.optLong("hours"), json.optString("share_msg", null), referrers)
                )
            }

            override fun onFailure(code: Int) {
                // The failure code is dropped; the callback hears only onStart.
                callback.onStart()
            }

            override fun onError(code: Int, message: String?, json: JSONObject?) {
                callback.onError(code, message)
            }
        })
    }

    class RecommendRequest(val refresh: Boolean) : TaskParams

    class RecommendResponse(
        val referCount: Int,
        val givenHours: Long,
        val shareMsg: String?,
        val referrers: List<RecommendItem>
    ) : TaskResult
}
