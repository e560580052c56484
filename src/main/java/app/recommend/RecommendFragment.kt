/*
 * Shows the referral screen hosted by RecommendActivity: a toolbar, two count labels, a styled
 * rule text, Facebook and share buttons, and a list of referred users. BaseFragment drives it
 * through initView, which grabs the host activity and records the start time, then initData, which
 * fills the views, starts the presenter and attaches the adapter. The presenter is handed in
 * through apply. Clicks come back through onClick, where the share path logs analytics events,
 * shows a dialog with shareText and can copy it to the clipboard.
 */
package app.recommend

import app.core.util.requireView
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.nodeline.view.BaseFragment
import app.recommend.item.RecommendItem
import common.util.ViewUtils
import com.google.firebase.analytics.FirebaseAnalytics
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.recommend.RecommendActivity
import world.prima.vpn.android.pro.R

class RecommendFragment : BaseFragment(), RecommendView, View.OnClickListener {
    /**
     * Cast from getActivity in initView, so hosting this fragment in another activity type throws
     * ClassCastException there; the later methods depend on this being set first.
     */
    lateinit var mRecommendActivity: RecommendActivity

    var shareText: String? = null

    // presenter
    var presenter: RecommendPresenter? = null

    var referrals = ArrayList<RecommendItem>()

    // 适配器
    var adapter: RecommendAdapter? = null

    // 开始时间
    private var startTime: Long = 0

    override fun initView(view: View) {
        mRecommendActivity = getActivity() as RecommendActivity

        // Baseline for the Time value in both analytics events, which report the milliseconds
        // elapsed since this point.
        startTime = System.currentTimeMillis()
    }

    override fun initData(view: View) {
        val toolbar: Toolbar? = requireView().findViewById(R.id.recommend_page_toolbar)
        mRecommendActivity.setSupportActionBar(toolbar)
        val supportActionBar: ActionBar? = mRecommendActivity.supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setElevation(ViewUtils.dpToPx(4.0f, mRecommendActivity))
        }

        // 透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = mRecommendActivity.window
            val attributes = window?.attributes
            attributes?.apply {
                flags = flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            }
        }

        //推荐人数
        val number: TextView? = requireView().findViewById(R.id.tv_recommended_number)
        if (number != null) {
            val desc = mRecommendActivity.getString(R.string.recommend_refer_people)
            // Both labels start at a count of 0; buildCountText enlarges the number and leaves the
            // unit text at normal size.
            number.text = buildCountText("0", desc)
        }

        //天数
        val days: TextView? = requireView().findViewById(R.id.tv_given_days)
        if (days != null) {
            val desc = mRecommendActivity.getString(R.string.time_unit_day)
            days.text = buildCountText("0", desc)
        }

        val textFirst = mRecommendActivity.getString(R.string.recommend_share_others_rule)
        val recommendText = SpannableStringBuilder(textFirst)
        recommendText.append(" 20% ")
        //set sub text styles
        val colorSpan = ForegroundColorSpan(android.graphics.Color.parseColor("#e96182"))
        // Both spans start where textFirst ends. If textFirst has 10 characters, the text is 15
        // long after the append, so the color covers indices 10 to 15, all of " 20% ".
        recommendText.setSpan(colorSpan, mRecommendActivity.getString(R.string.recommend_share_others_rule).length,
                recommendText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        val styleTextSize = RelativeSizeSpan(2f)
        // Ending one short of the length leaves the trailing space at normal size: with the
        // numbers above, the doubled size covers indices 10 to 14.
        recommendText.setSpan(styleTextSize, mRecommendActivity.getString(R.string.recommend_share_others_rule).length,
                recommendText.length - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // Appended after the spans are set; because their ends are exclusive, this text takes
        // neither the color nor the larger size.
        recommendText.append(mRecommendActivity.getString(R.string.recommend_share_given_time))

        val desc: TextView? = requireView().findViewById(R.id.tv_recommended_desc)
        if (desc != null) {
            desc.text = recommendText
        }

        val toFacebook: Button? = requireView().findViewById(R.id.btn_to_facebook)
        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        toFacebook!!.setOnClickListener(this)

        val shareFriends: Button? = requireView().findViewById(R.id.btn_share_friends)
        shareFriends!!.setOnClickListener(this)

        // Does nothing when no presenter has been passed to apply yet.
        presenter?.start()

        referrals = ArrayList()
        // The adapter holds the referrals list passed here, so it starts out with no rows.
        adapter = RecommendAdapter(referrals)

        val recyclerView: RecyclerView? = requireView().findViewById(R.id.rcv_recommended_list)
        recyclerView?.apply {
            itemAnimator = DefaultItemAnimator()
            layoutManager = LinearLayoutManager(mRecommendActivity)

            addItemDecoration(
                    DividerItemDecoration(mRecommendActivity, RecyclerView.VERTICAL).apply {
                        setDrawable(ContextCompat.getDrawable(mRecommendActivity, R.drawable.referrer_line_bg)!!)
                    }
            )
            // Tells the RecyclerView that adapter changes do not alter its own size, letting it
            // skip a full relayout on each change.
            setHasFixedSize(true)
            setAdapter(this@RecommendFragment.adapter)
        }
    }

    /**
     * Joins first and last and doubles the size of only the first part. For first "0" the span
     * covers indices 0 to 1, the single digit.
     */
    fun buildCountText(first: String, last: String): SpannableString {
        val countText = SpannableString(first + last)
        val stype = RelativeSizeSpan(2.0f)
        countText.setSpan(stype, 0, first.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return countText
    }

    /**
     * Shows the message in a snackbar through the host activity, anchored to the recommend_root
     * layout.
     */
    fun showMessage(message: String) {
        val root = requireView().findViewById<LinearLayout>(R.id.recommend_root)
        mRecommendActivity.showSnackbar(root, message, null, false)
    }

    override val layoutId: Int = R.layout.recommend_fragment_lay

    override fun onClick(view: View?) {
        if(view == null){
            return
        }

        when (view.id) {
            R.id.btn_to_facebook -> {
                val url = Uri.parse(mRecommendActivity.getString(R.string.face_book_url))
                val intent = Intent(Intent.ACTION_VIEW, url)

                // Starting only when some activity can handle the URL avoids
                // ActivityNotFoundException; otherwise the tap does nothing.
                if (intent.resolveActivity(mRecommendActivity.packageManager) != null) {
                    mRecommendActivity.startActivity(intent)
                }
            }

            R.id.btn_share_friends -> {
                val bundle = Bundle()
                // Both analytics events carry the same four values: user and device ids as
                // strings, the current time, and the milliseconds spent on this screen.
                bundle.putString("User", LetsApplication.instance!!.rid.toString())
                bundle.putString("Device", LetsApplication.instance!!.gid.toString())
                bundle.putLong("Stamp", System.currentTimeMillis())
                bundle.putLong("Time", System.currentTimeMillis() - startTime)
                FirebaseAnalytics.getInstance(mRecommendActivity).logEvent("Btn_Invitee", bundle)

                // A null shareText becomes an empty message, and setCancelable(false) means the
                // dialog closes only through its two buttons.
                val builder = AlertDialog.Builder(mRecommendActivity).setMessage(shareText ?: "")
                builder.setTitle(mRecommendActivity.getString(R.string.dialog_recommend_title))
                        .setCancelable(false)
                //取消操作
                builder.setNegativeButton(mRecommendActivity.getString(R.string.dialog_btn_cancel), DismissClickListener())

                builder.setPositiveButton(mRecommendActivity.getString(R.string.dialog_btn_copy_recommend_Text), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                        // The safe cast leaves manager null if the service is not a
                        // ClipboardManager; then nothing is copied, but the success message still
                        // shows.
                        val manager = mRecommendActivity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

                        val data = ClipData.newPlainText("share", shareText ?: "")
                        manager?.setPrimaryClip(data)

                        showMessage(mRecommendActivity.getString(R.string.toast_copy_text_success))


                        val bundle = Bundle()
                        bundle.putString("User", LetsApplication.instance!!.rid.toString())
                        bundle.putString("Device", LetsApplication.instance!!.gid.toString())
                        bundle.putLong("Stamp", System.currentTimeMillis())
                        bundle.putLong("Time", System.currentTimeMillis() - startTime)
                        FirebaseAnalytics.getInstance(mRecommendActivity).logEvent("Copy_Invitee", bundle)
                    }
                })

                builder.create().show()
            }

            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun apply(presenter: RecommendPresenter) {
        this.presenter = presenter
    }

    /**
     * Shared cancel handler that only dismisses the dialog.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }

    }

    override fun releaseResources() {
    }

    /**
     * Calls releaseResources once the view is torn down; in this class that method has an empty
     * body.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }
}
