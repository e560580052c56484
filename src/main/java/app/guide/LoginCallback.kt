/*
 * Handles the outcome of the device login run by GuidePresenterImpl.login, acting on the
 * ReferrerGuideFragment that the presenter's view is cast to. Each callback returns at once if the
 * fragment is no longer added. On success it writes several flags and values to the "Lets_events"
 * shared preferences, hides the progress bar, and opens HomeActivity with the login tip before
 * finishing the current activity. On failure it clears is_enter and shows either a retry dialog
 * built here or the fragment's message dialog. onStart asks the view to show its warning dialog.
 */
package app.guide

import app.core.AsyncTask
import app.login.gateway.LoginWithDeviceUseCase
import common.util.isFastClick
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.home.HomeActivity
import world.prima.vpn.android.pro.R

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

internal class LoginCallback(private val presenter: GuidePresenterImpl) :
    AsyncTask.TaskCallback<LoginWithDeviceUseCase.LoginResponseValues> {

    override fun onSuccess(responseValue: LoginWithDeviceUseCase.LoginResponseValues) {
        // The cast throws ClassCastException if the presenter was built with any other GuideView
        // implementation.
        val view = presenter.mGuideView as ReferrerGuideFragment
        if (!view.isAdded) {
            return
        }
        // A null or empty tip skips the new-user reward entries below, and it is still passed to
        // HomeActivity as the extra.
        val tipMsg: String? = responseValue.loginTip
        if (view.activity != null) {
            // 记录进入应用
            LetsApplication.instance?.let {
                it.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                    .putBoolean("is_enter", true).apply()
            }
            // user_first_login_time is overwritten with the current time on every successful login
            // that gets this far.
            val curTime = System.currentTimeMillis()
            LetsApplication.instance!!.applicationContext?.let {
                it.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                    .putLong("user_first_login_time", curTime).apply()
            }

            if (!TextUtils.isEmpty(tipMsg)) {
                LetsApplication.instance?.let {
                    it.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                        .putBoolean("has_show_new_user_reward", true).apply()
                }
                LetsApplication.instance?.let {
                    it.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                        .putString("new_user_first_login_tip", tipMsg).apply()
                }
            }

            //关闭 flash， 及处理触发事件
            val loadingView = view.findCachedViewById(R.id.init_flash_progress) as ProgressBar
            loadingView.visibility = View.INVISIBLE
            val app = LetsApplication.instance!!
            // record_user_time stores the text of a string resource, not the current time.
            val userTime = app.getString(R.string.init_send_user_time)
            app.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                .putString("record_user_time", userTime).apply()
            // This flag is set on any successful device login, whether or not a referrer id was
            // verified.
            LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                .putBoolean("has_verify_referrer_id_success", true).apply()

            // When isFastClick() reports a recent call, navigation is skipped: the preferences
            // above are already written but the guide activity stays open.
            if (view.activity != null && !isFastClick()) {
                val intent = Intent(view.activity, HomeActivity::class.java).putExtra("new_user_reward_tip", tipMsg)
                view.activity!!.startActivity(intent)
                // Finishing the hosting activity after starting HomeActivity removes the guide
                // screen from the back stack.
                view.activity!!.finish()
            }
        }
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        val view = presenter.mGuideView as ReferrerGuideFragment
        if (!view.isAdded) {
            return
        }
        if (view.activity != null) {
            // The progress bar is hidden here only when showFlashScreen is set, while the success
            // path hides it without that check.
            if (view.showFlashScreen) {
                val ringProgressBar =
                    view.findCachedViewById(R.id.init_flash_progress) as ProgressBar
                ringProgressBar.visibility = View.INVISIBLE
            }
            view.activity?.let {
                it.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                    .putBoolean("is_enter", false).apply()
            }
            // Error code -15 gets the non-cancelable two-button dialog built here, and every other
            // code goes to the fragment's showMessageDialog.
            if (errorCode == -15) {
                if (view.activity != null) {
                    //弹出Dialog
                    val dialog = Dialog(view.activity!!)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    if (dialog.window != null) {
                        // A transparent window background removes the default dialog background,
                        // so only the custom_message_dialog layout shows.
                        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    }
                    dialog.setContentView(R.layout.custom_message_dialog)
                    dialog.setCanceledOnTouchOutside(false)
                    // Neither back nor a tap outside closes it, so the two buttons are the only
                    // ways out.
                    dialog.setCancelable(false)
                    val title = dialog.findViewById<TextView>(R.id.title)
                    val contentMessage = dialog.findViewById<TextView>(R.id.content)
                    val leftButton = dialog.findViewById<TextView>(R.id.left_btn)
                    val rightButton = dialog.findViewById<TextView>(R.id.right_btn)

                    title.text = view.activity!!.resources.getString(R.string.dialog_title_login_fail)
                    contentMessage.text = view.activity!!.resources.getString(R.string.dialog_desc_check_env)
                    leftButton.text = view.activity!!.resources.getString(R.string.dialog_btn_pay_cancel)
                    rightButton.text = view.activity!!.resources.getString(R.string.dialog_btn_retry)

                    // Both buttons share one listener class with the fragment and the dialog, told
                    // apart by 0 for the left (cancel) button and 1 for the right (retry) one.
                    leftButton.setOnClickListener(
                        HelpDialogClickListener(
                            0,
                            view,
                            dialog
                        )
                    )
                    rightButton.setOnClickListener(
                        HelpDialogClickListener(
                            1,
                            view,
                            dialog
                        )
                    )
                    if (!dialog.isShowing) {
                        dialog.show()
                    }
                }
            } else {
                // 弹出错误提示框
                val tips = view.activity?.resources?.getString(R.string.dialog_title_regist)!!
                // A null or empty errorMsg falls back to the toast_net_error text.
                val msg =
                    if (TextUtils.isEmpty(errorMsg)) view.activity?.resources?.getString(R.string.toast_net_error)!! else errorMsg!!
                val okBtnText =
                    view.activity?.resources?.getString(R.string.dialog_btn_retry)!!
                // This dialog passes no cancel label and true as the last flag, while
                // ReferrerIdCallback passes a cancel label and false for its id-error dialog.
                view.showMessageDialog(tips, msg, null, okBtnText, true)
            }
        }
    }

    override fun onStart() {
        val view = presenter.mGuideView as ReferrerGuideFragment
        if (!view.isAdded) {
            return
        }
        view.showWarningDialog()
    }
}
