/*
 * Applies the result of the recommendation request to the fragment held by the presenter: the
 * refer count, the share text, the granted time and the referrer list. Each callback first checks
 * that the fragment is added, so a result arriving after it is detached does nothing. Each
 * callback also casts mRecommendView to RecommendFragment, which throws for any other view type.
 */
package app.recommend

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.core.AsyncTask
import app.recommend.data.RecommendData
import kotlin.math.ceil
import world.prima.vpn.android.pro.R

class RecommendUseCaseCallback(private val presenter: RecommendPresenterImpl) : AsyncTask.TaskCallback<RecommendData.RecommendResponse> {
    @SuppressLint("StringFormatInvalid")
    override fun onSuccess(response: RecommendData.RecommendResponse) {
        if (!(presenter.mRecommendView as RecommendFragment).isAdded) {
            return
        }
        (presenter.mRecommendView as RecommendFragment).run {
            val referCount = response.referCount
            val givenHours = response.givenHours
            val shareMessage = response.shareMsg
            val referrers = response.referrers

            if (isAdded) {
                mRecommendActivity.hideLoadingDialog()
                view?.findViewById<TextView>(R.id.tv_recommended_number)?.run {
                    text = buildCountText(referCount.toString(), mRecommendActivity.getString(R.string.recommend_refer_people))
                }
                // The share message is stored on the fragment rather than shown here.
                shareText = shareMessage

                // Zero granted hours leaves the given-time text as the layout or an earlier call
                // set it.
                if (givenHours != 0L) {
                    // Only values above 24 hours become days, rounded up: 25 hours gives
                    // ceil(1.04) = 2 days, while exactly 24 stays "24" hours.
                    if (givenHours.toDouble() > 24) {
                        view?.findViewById<TextView>(R.id.tv_given_days)?.run {
                            text = buildCountText(
                                ceil(givenHours / 24.toDouble()).toInt().toString(),
                                mRecommendActivity.getString(R.string.time_unit_day)
                            )
                        }
                    } else {
                        view?.findViewById<TextView>(R.id.tv_given_days)?.run {
                            text = buildCountText(
                                givenHours.toInt().toString(),
                                mRecommendActivity.getString(R.string.time_unit_hour)
                            )
                        }
                    }
                }
                if (referrers.isNotEmpty()) {
                    // 将referrers数据显示到列表中
                    view?.findViewById<TextView>(R.id.tv_unrecommended_number)?.visibility = View.GONE
                    view?.findViewById<LinearLayout>(R.id.ll_share_people_list)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tv_show_ten_line)?.run {
                        // Fewer than 10 referrers hide the tv_show_ten_line view; 10 or more show
                        // it.
                        if (referrers.size < 10) {
                            visibility = View.GONE
                        } else {
                            visibility = View.VISIBLE
                        }
                    }

                    // The referrals list is created once and then cleared and refilled in place,
                    // so anything holding this same list sees the new rows after
                    // notifyDataSetChanged.
                    if (referrals == null) {
                        referrals = ArrayList()
                    }
                    referrals!!.clear()
                    referrals!!.addAll(referrers)
                    adapter?.run {
                        notifyDataSetChanged()
                    }
                } else {
                    // 啥也没有, 显示提示文本
                    view?.findViewById<TextView>(R.id.tv_unrecommended_number)?.visibility = View.VISIBLE
                    view?.findViewById<LinearLayout>(R.id.ll_share_people_list)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Null or empty error messages are dropped without any feedback to the user.
     */
    override fun onError(code: Int, message: String?) {
        if (!(presenter.mRecommendView as RecommendFragment).isAdded) {
            return
        }
        (presenter.mRecommendView as RecommendFragment).run {
            if (isAdded && !TextUtils.isEmpty(message)) {
                showMessage(message!!)
            }
        }
    }

    /**
     * Calls showRemovedDialog on the activity when the task starts, once the fragment is confirmed
     * added; onSuccess is where hideLoadingDialog is called.
     */
    override fun onStart() {
        if (!(presenter.mRecommendView as RecommendFragment).isAdded) {
            return
        }
        (presenter.mRecommendView as RecommendFragment).run {
            if (isAdded) {
                mRecommendActivity.showRemovedDialog()
            }
        }
    }
}
