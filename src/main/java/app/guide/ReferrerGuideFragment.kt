/*
 * Shows the first-run guide screen and decides from three flags in the "Lets_events" shared
 * preferences whether the user logs in, types a referrer id, or goes straight to HomeActivity.
 * onCreateView picks a layout from those flags and records the choice in showFlashScreen, and
 * onResume uses the same flags to start login through the presenter, reveal the referrer-id input,
 * or post a delayed jump home. The presenter is attached through apply, and results come back
 * through handleInviteResult and showWarningDialog. handleInviteResult and goToHome both clear the
 * need-verify flag and set the verified flag, so later launches take the logged-in layout. Each
 * "Invited" analytics event can carry the time elapsed since AppConfig.lastUpdate, which the
 * first-install branch stamps.
 */
package app.guide

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.text.TextUtils
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ads.display.AdDisplayState
import app.core.Startable
import app.config.AppConfig
import app.core.util.FileLogger
import common.util.ViewUtils
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.guide_frag.*
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.guide.GuideActivity
import world.letsgo.booster.android.home.HomeActivity
import world.prima.vpn.android.pro.R
import java.util.Locale

/**
 * Acts as the GuideView for a GuidePresenter and as the click handler for the skip button and the
 * referrer-id submit button.
 */
internal class ReferrerGuideFragment : Fragment(), GuideView, View.OnClickListener {

    /**
     * Stays null until apply runs, so loadData and referrer-id submission do nothing before then.
     */
    private var presenter: GuidePresenter? = null
    /**
     * Decides whether the left button of the message dialog logs Jump as "error" or "direct"; the
     * empty-id path resets it to false before showing that dialog.
     */
    internal var isError = false
    /**
     * Set to true only when the guide_frag layout is inflated; later steps check it before
     * touching views that belong to that layout.
     */
    internal var showFlashScreen = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val isLogin = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getBoolean("Login_Success", false)
        val hasVerify = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getBoolean("has_verify_referrer_id_success", false)
        val userNeedVerify = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getBoolean("user_need_referrer_id_verify", false)

        // The lighter layout is used only for a logged-in user who is verified or needs no
        // verification. For example, logged in with need-verify true and verified false gives
        // guide_frag and sets showFlashScreen.
        return if (isLogin && (hasVerify || !userNeedVerify)) {
            inflater.inflate(R.layout.had_login_guide_layout, container, false)
        } else {
            showFlashScreen = true
            inflater.inflate(R.layout.guide_frag, container, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        val isLogin = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getBoolean("Login_Success", false)
        val hasVerify = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getBoolean("has_verify_referrer_id_success", false)

        // Not logged in on the guide_frag layout: shows progress and starts login, first logging
        // the install event if it has not been sent yet.
        if (!isLogin && showFlashScreen) {
            init_flash_progress.visibility = View.VISIBLE
            // had_trigger_install_event is set further down in this block, so the install event
            // and user property are sent at most once per preference store.
            if (!(LetsApplication.instance?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getBoolean("had_trigger_install_event", false) == true)) {

                // This stamp is the baseline that later "Invited" events subtract from the current
                // time to fill "Time".
                AppConfig.lastUpdate = System.currentTimeMillis()
                try {
                    val bundle = Bundle()
                    bundle.putString("User", LetsApplication.apiAgent?.rid)
                    bundle.putString("Device", LetsApplication.apiAgent?.gid)
                    bundle.putLong("Stamp", System.currentTimeMillis())
                    bundle.putLong("Time", 0)
                    bundle.putBoolean("Returner", false)

                    if (LetsApplication.instance != null) {

                        FirebaseAnalytics.getInstance(LetsApplication.instance!!).logEvent("Installed", bundle)
                    }
                } catch (e: Exception) {
                    // Analytics failures are ignored.
                }

                // Runs outside the try block, so an exception here is not caught by the handler
                // above.
                FirebaseAnalytics.getInstance(LetsApplication.instance!!).setUserProperty("Services", "none")
                LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                    .putBoolean("had_trigger_install_event", true).apply()
                LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit()
                    .putBoolean("New_Install_App", true).apply()
            }
            loadData()
        } else {
            val userNeedVerify = LetsApplication.instance?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    ?.getBoolean("user_need_referrer_id_verify", false) ?: false
            // A user who must verify and has not yet done so sees the bottom input area.
            if (userNeedVerify && !hasVerify && showFlashScreen) {
                guide_bottom_layout.visibility = View.VISIBLE
            }
            // Only a logged-in, unverified user who must verify gets the skip button, the submit
            // listener and the keyboard layout listener on the root view.
            if (isLogin && !hasVerify && userNeedVerify && showFlashScreen) {
                bt_skip.visibility = View.VISIBLE
                flash_button_into.setOnClickListener(this)
                (rootView as? View)?.let {
                    it.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(this, it))
                }
            } else if (isLogin && !userNeedVerify && !showFlashScreen) {
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        // The fragment may be detached by the time the delayed runnable runs, so
                        // navigation is skipped when activity is null.
                        if (activity != null) {
                            try {
                                FileLogger.enqueue("action: " + activity!!.intent?.action)
                                val action = activity!!.intent.action
                                AdDisplayState.prepare()
                                // When the intent action is "mystical_ads_coming" or an ad is
                                // showing, the runnable returns and the guide screen stays in
                                // place.
                                if (action == "mystical_ads_coming") {
                                    return
                                }
                                if (AdDisplayState.isShowing()) {
                                    return
                                }
                                val intent = Intent(activity, HomeActivity::class.java)
                                activity!!.startActivity(intent)
                                // Finishing the guide activity keeps it off the back stack once
                                // HomeActivity starts.
                                activity!!.finish()

                            } catch (e: AndroidRuntimeException) {
                                FileLogger.enqueue("into Home e: ${e.message}")
                            } catch (e: Exception) {
                                FileLogger.enqueue("into Home e: $e")
                            }
                        }
                    }

                }, 200)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On KitKat and later, the translucent-status flag is OR-ed into the existing window flags
        // so the other flags are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = activity!!.window
            val winParams = window.attributes
            val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            winParams.flags = winParams.flags or bits
            window.attributes = winParams

        }

        // The logos and the skip listener exist only on the guide_frag layout, so they are set
        // only when showFlashScreen is true.
        if (showFlashScreen) {
            top_logo_img.setImageDrawable(ContextCompat.getDrawable(activity as GuideActivity, R.mipmap.flash_logo))
            bottom_logo_img.setImageDrawable(ContextCompat.getDrawable(activity as GuideActivity, R.mipmap.flash_logo))
            bt_skip.setOnClickListener(this)
        }
    }

    /**
     * Does nothing until apply has been called.
     */
    fun loadData() {
        presenter?.let {
            it.login()
        }
    }

    override fun apply(presenter: GuidePresenter) {
        this.presenter = presenter
    }

    /**
     * Looks the view up on every call through the fragment's root view and returns null before
     * onCreateView or after the view is destroyed.
     */
    fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    /**
     * For result codes 0 and 2 a non-empty tipMsg is passed on to the home screen.
     */
    override fun handleInviteResult(resultCode: Int, tipMsg: String?) {
        // Clearing the need-verify flag and setting the verified flag make the next onCreateView
        // choose the logged-in layout and the next onResume take the delayed-home branch.
        LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("user_need_referrer_id_verify", false).apply()
        LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("has_verify_referrer_id_success", true).apply()

        init_flash_progress.visibility = View.INVISIBLE
        if (activity != null) {
            val bundle = Bundle()
            bundle.putString("User", LetsApplication.apiAgent?.rid)
            bundle.putString("Device", LetsApplication.apiAgent?.gid)
            bundle.putLong("Stamp", System.currentTimeMillis())
            bundle.putString("Jump", "invited")

            // Time is left out of the bundle when AppConfig.lastUpdate was never stamped.
            if (AppConfig.lastUpdate != null) {
                val now = System.currentTimeMillis()
                bundle.putLong("Time", now - AppConfig.lastUpdate!!)
            }
            FirebaseAnalytics.getInstance(LetsApplication.instance!!).logEvent("Invited", bundle)

            val tipStr = activity?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("new_user_first_login_tip", "")
            val intent = Intent(activity, HomeActivity::class.java)
            // For example, resultCode 0 with tipMsg "x" passes "x"; resultCode 1 passes the stored
            // new_user_first_login_tip; if both are empty, no extra is added.
            if ((resultCode == 0 || resultCode == 2) && !TextUtils.isEmpty(tipMsg)) {
                intent.putExtra("new_user_reward_tip", tipMsg)
            } else if (!TextUtils.isEmpty(tipStr)) {
                intent.putExtra("new_user_reward_tip", tipStr)
            }
            activity!!.startActivity(intent)
            activity!!.finish()
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.bt_skip -> {
                // 直接，进入home界面
                goToHome()

                // The event is built from apiAgent and the application instance rather than the
                // activity, so it is still logged after goToHome has finished the activity.
                val bundle = Bundle()
                bundle.putString("User", LetsApplication.apiAgent?.rid)
                bundle.putString("Device", LetsApplication.apiAgent?.gid)
                bundle.putLong("Stamp", System.currentTimeMillis())
                bundle.putString("Jump", "direct")
                if (AppConfig.lastUpdate != null) {
                    val now = System.currentTimeMillis()
                    bundle.putLong("Time", now - AppConfig.lastUpdate!!)
                }
                FirebaseAnalytics.getInstance(LetsApplication.instance!!).logEvent("Invited", bundle)
            }
            R.id.flash_button_into -> {
                val input_method_manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                // Closes the soft keyboard before any dialog or progress view appears over the
                // input field.
                if (input_method_manager.isActive) {
                    input_method_manager.hideSoftInputFromWindow(input_referrer_id.windowToken, 0)
                }

                // 绑定前，验证是否输入邀请码
                if (TextUtils.isEmpty(input_referrer_id.text.toString())) {
                    isError = false
                    val title = activity?.resources?.getString(R.string.dialog_title_id_empty)!!
                    val contentMessage = activity?.resources?.getString(R.string.dialog_desc_id_empty)!!
                    val leftButton: String? = activity?.resources?.getString(R.string.dialog_btn_go_home)
                    val rightButton = activity?.resources?.getString(R.string.dialog_btn_input_id)!!
                    // Passing false makes the right button only close the dialog, so the user can
                    // type an id; the left button leaves for home instead.
                    showMessageDialog(title, contentMessage, leftButton, rightButton, false)
                } else {
                    // 绑定邀请码
                    presenter?.let {
                        // The input area is hidden and progress shown while the presenter
                        // verifies; handleInviteResult is where this class hides the progress
                        // again.
                        it.verifyReferrerId(input_referrer_id.text.toString())
                        guide_bottom_layout.visibility = View.INVISIBLE
                        init_flash_progress.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Writes the same two flags as handleInviteResult but logs no event, and takes the reward tip
     * only from the stored new_user_first_login_tip.
     */
    private fun goToHome() {
        if (activity == null) {
            return
        }
        activity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("user_need_referrer_id_verify", false)
                .apply()

        activity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("has_verify_referrer_id_success", true)
                .apply()

        val tipStr = activity?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("new_user_first_login_tip", "")
        if (activity != null) {
            val intent = Intent(activity, HomeActivity::class.java)
            if (!TextUtils.isEmpty(tipStr)) {
                intent.putExtra("new_user_reward_tip", tipStr)
            }
            activity!!.startActivity(intent)
            activity!!.finish()
        }
    }

    /**
     * Dismisses only a dialog that is still showing, so a repeated click does not dismiss it
     * twice.
     */
    private class DismissClickListener(val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }

    }

    /**
     * Shows a dialog that cannot be cancelled by touch or back; the right button closes it and the
     * left button opens a help page in a browser. Nothing is shown when the fragment is not added.
     */
    override fun showWarningDialog() {
        if (!isAdded) {
            return
        }
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.custom_message_dialog)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        val title = dialog.findViewById<View>(com.stripe.android.R.id.title) as TextView
        val contentMessage = dialog.findViewById<View>(com.stripe.android.R.id.content) as TextView
        val leftButton = dialog.findViewById<View>(R.id.left_btn) as TextView
        val rightButton = dialog.findViewById<View>(R.id.right_btn) as TextView
        title.setText(R.string.dialog_title_safety_warning)
        contentMessage.setText(R.string.dialog_desc_by_removed)
        rightButton.setText(R.string.dialog_btn_close)
        leftButton.setText(R.string.dialog_btn_helpe_center)
        rightButton.setOnClickListener(DismissClickListener(dialog))
        leftButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                // Reads the stored external_link, defaulting to an empty string when the
                // preferences or the key are missing.
                val intercomId = (LetsApplication.instance?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("external_link", "")
                        ?: "")

                // Below Android N the default Locale gives the language; from N on, the first
                // entry of the default LocaleList is used.
                val language: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Locale.getDefault().language
                } else {
                    LocaleList.getDefault().get(0).language
                }

                // Each branch loads the same URL resource and replaces the text "intercom.help",
                // ignoring case, with the stored external_link value.
                val uri = if (language.equals("zh", true)) {
                    (activity as GuideActivity).getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", intercomId, true)
                } else if (language.equals("ru", true)) {
                    (activity as GuideActivity).getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", intercomId, true)
                } else {
                    ((activity as GuideActivity).getString(R.string.url_recover_my_letsvpn_account)).replace("intercom.help", intercomId, true)
                }

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // The browser intent is started only when some activity can handle it, which
                // avoids an ActivityNotFoundException.
                if (intent.resolveActivity(
                        (activity as GuideActivity).packageManager) != null) {
                    startActivity(intent)

                }
            }

        })
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Builds a non-cancelable two-button dialog. A null leftButton hides the left button, and
     * loadDataOnRightClick decides whether the right button retries login or only closes the
     * dialog.
     */
    fun showMessageDialog(title: String, contentMessage: String,
                          leftButton: String?, rightButton: String,
                          loadDataOnRightClick: Boolean) {
        if (activity == null) {
            return
        }
        // Any exception while building or showing the dialog is swallowed, so the caller is never
        // interrupted.
        try {
            val dialog = Dialog(activity as GuideActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialog.window != null) {
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setContentView(R.layout.custom_message_dialog)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            val itemTitle = dialog.findViewById<View>(com.stripe.android.R.id.title) as TextView
            val itemContentMessage = dialog.findViewById<View>(com.stripe.android.R.id.content) as TextView
            val itemLeftButton = dialog.findViewById<View>(R.id.left_btn) as TextView
            val itemRightButton = dialog.findViewById<View>(R.id.right_btn) as TextView
            if (leftButton == null) {
                itemLeftButton.visibility = View.GONE
            } else {
                itemLeftButton.visibility = View.VISIBLE
                itemLeftButton.text = leftButton
            }
            itemTitle.text = title
            itemContentMessage.text = contentMessage
            itemRightButton.text = rightButton
            ViewUtils.decorateView(activity!!, itemRightButton)
            ViewUtils.decorateView(activity!!, itemLeftButton)
            // The left button always leaves for home and logs an "Invited" event after setting the
            // preference flags in goToHome.
            itemLeftButton.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    dialog.dismiss()
                    goToHome()
                    val bundle = Bundle()
                    bundle.putString("User", LetsApplication.apiAgent?.rid)
                    bundle.putString("Device", LetsApplication.apiAgent?.gid)
                    bundle.putLong("Stamp", System.currentTimeMillis())
                    // Jump becomes "error" when isError is true and "direct" otherwise, which
                    // separates a leave after a failure from a plain skip.
                    bundle.putString("Jump", if (isError) "error" else "direct")
                    if (AppConfig.lastUpdate != null) {
                        val now = System.currentTimeMillis()
                        bundle.putLong("Time", now - AppConfig.lastUpdate!!)
                    }
                    FirebaseAnalytics.getInstance(LetsApplication.instance!!).logEvent("Invited", bundle)

                }

            })
            itemRightButton.setOnClickListener(object:View.OnClickListener{
                override fun onClick(p0: View?) {
                    // On retry, the progress view is shown again before loadData asks the
                    // presenter to log in.
                    if (loadDataOnRightClick) {
                        init_flash_progress.visibility = View.VISIBLE
                        loadData()
                    }
                    dialog.dismiss()
                }

            })
            dialog.show()
        } catch (e: Exception) {
            // The dialog is skipped when it cannot be shown.
        }
    }
}
