/*
 * Runs the home screen: a drawer of menu entries, a connect button with its rotating icons, and
 * labels for the current line, the account time and the app version. The presenter set through
 * apply runs use cases and reports back through the overridden view methods, such as
 * showCurrentLine, onLinkError, showRequestError and handleGidMismatch. A tap on the connect
 * button reads the host activity's numeric state. Starting goes through requestVpnPermission,
 * startVpnWithIntent and onActivityResult, which queries the line version. Both starting and
 * stopping end in startSpinnerAnimation. Views come from the id cache in findCachedViewById, and
 * most flags and counters persist in the "Lets_events" shared preferences file.
 */
package app.home

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.firebase.analytics.FirebaseAnalytics
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.util.Locale
import org.json.JSONObject
import app.core.Startable
import app.nodeline.view.BaseFragment
import app.nodeline.view.RxBus
import app.config.AppConfig
import app.config.CountryNames
import app.account.model.DialogInfo
import app.nodeline.usecase.GetLineUseCase.GetLineRequest
import app.lineselect.model.LineBean
import app.user.info.AccountInfo
import app.core.util.FileLogger
import common.util.ViewUtils
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.devicemanager.DeviceManagerActivity
import world.letsgo.booster.android.home.HomeActivity
import world.letsgo.booster.android.home.HomeImageView
import world.letsgo.booster.android.line.SelectLineActivity
import world.letsgo.booster.android.purchase.PurchaseActivity
import world.letsgo.booster.android.recommend.RecommendActivity
import world.prima.vpn.android.pro.R
import com.stripe.android.R as StripeR

/**
 * Acts as the presenter's view and as the one click listener for every tappable view wired in
 * initData; onClick branches on the view id, so a new menu entry needs both a setOnClickListener
 * call there and a branch in onClick.
 */
class HomeFragment : BaseFragment(), HomeView,
    View.OnClickListener {


    /**
     * Assigned in initView by casting the host activity, so a host of any other type throws
     * ClassCastException. Methods that can run before initView, such as onPause, onStop and
     * handleIntentData, check isInitialized first.
     */
    lateinit var mHomeActivity: HomeActivity

    /**
     * Maps a view id to its looked-up view. The map is created on the first lookup and emptied by
     * releaseResources, so lookups after a destroyed view start fresh.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Set true once the toolbar and drawer setup in initData is done. Set false when the connect
     * button is pressed or when a gid mismatch stops the tunnel.
     */
    var viewsReady = false
    /**
     * Lateinit and set only through apply. Code in initView, initData and onResume checks
     * isInitialized, but other paths cast it straight to HomePresenter and need it to be set and
     * of that type.
     */
    lateinit var mPresenter: HomeContract
    /**
     * Filled from gearId in showUserInfo and copied by the click_copy_gid entry. Before that call
     * the template "$userId" yields the text "null".
     */
    private var userId: String? = null


    /**
     * Set and cleared within one showSnackbar call, so it only stops a nested showSnackbar from
     * inside the activity's own snackbar call.
     */
    private var toastShowing = false
    var connectRequested = false
    /**
     * Request code for SelectLineActivity, started from the drawer and from the maintenance
     * dialog. onActivityResult here acts only on VPN_REQUEST_CODE, so these results reach only the
     * superclass.
     */
    private val SELECT_LINE_CODE = 121
    /**
     * Sent with the VpnService consent intent. onActivityResult is also called directly with this
     * code and RESULT_OK when no consent screen is needed.
     */
    val VPN_REQUEST_CODE: Int = 256
    /**
     * Delay handed to startSpinnerAnimation after the tunnel is stopped (disconnectVpn,
     * handleGidMismatch).
     */
    private val delayTime = 3L
    /**
     * Delay handed to startSpinnerAnimation after a start request (startLink) or when
     * refreshVpnState reads state 1.
     */
    val retryDelay = 3L
    /**
     * Stamped by startLink; showRequestError logs now minus this value as Time. If no link has
     * been started it is 0, so Time is then the whole epoch milliseconds.
     */
    var connectStartTime: Long = 0L
    /**
     * The last delay given to startSpinnerAnimation. It is public, so the countdown runnable,
     * which is built with this fragment, can read it.
     */
    var animationDelay: Long = 0L
    /**
     * Handler() with no argument binds to the looper of the thread that builds the fragment. Only
     * the spinner countdown is posted here, and onDestroyView removes everything pending on it.
     */
    val mainHandler = Handler()
    /**
     * The most recent countdown runnable. startSpinnerAnimation removes it before posting a new
     * one, so at most one countdown is queued on mainHandler.
     */
    var pendingRunnable: Runnable? = null
    /**
     * Once true, neither the conflict dialog in onClick nor the VPN module error dialog in
     * startVpnWithIntent is shown again. No code in this class sets it back to false.
     */
    var conflictDialogShown = false

    /**
     * Set to "button" on every connect-button tap and sent as the Action of the Link_Error event.
     * It stays null if the link was started any other way first.
     */
    var action: String? = null
    /**
     * Set true when handleIntentData finds a data URI on the intent.
     */
    private var hasIntentData = false
    private var resumeHandled = false
    private var rotateAnimator: ObjectAnimator? = null
    private var lastVpnState = 0
    /**
     * Set by startVpnWithIntent whenever it runs. On a RESULT_OK, onActivityResult logs one
     * approved Perm_Result event and clears it. The direct call in requestVpnPermission, made when
     * no consent is needed, never sets it, so no approval event is logged on that path.
     */
    private var vpnPermissionPending = false
    private var lastUpdateTime: Long = 0L
    private var lastRefreshTime: Long = 0L
    private var lastSyncTime: Long = 0

    /**
     * The last intent returned by VpnService.prepare. It is kept so the retry button of the denial
     * dialog can launch the same consent screen again.
     */
    private var vpnPrepareIntent: Intent? = null
    /**
     * Subscription to EventHolder events on RxBus, opened in initView and disposed in
     * onDestroyView.
     */
    private var busSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Set in initData and consumed by the next onResume. This limits the auto-connect check to the
     * first resume after the view is built.
     */
    private var needsManualCheck = false
    val pollIntervalMs = 600
    /**
     * Stored under "manual_disconn_sdk" whenever the tunnel is stopped from here. It is also the
     * default read in onResume, so a missing value never triggers auto-connect.
     */
    private val manualDisconnectKey = "manualDisconnect"
    /**
     * Stored under "manual_disconn_sdk" after VPN consent succeeds. onResume auto-connects only
     * when the stored value equals this key, ignoring case.
     */
    private val manualConnectKey = "manualconnect"
    /**
     * Holds the delayed new-user reward tip posted in onResume. It is cleared in onDestroyView so
     * the tip never runs against a destroyed view.
     */
    private var reconnectHandler = Handler()
    /**
     * Holds the delayed account-time label refresh posted in onResume, and is cleared in
     * onDestroyView as well.
     */
    var statusHandler = Handler()
    /**
     * A null presenter is ignored and the earlier one is kept. If no non-null presenter ever
     * arrives, mPresenter stays uninitialized.
     */
    override fun apply(presenter: HomeContract?) {
        if (presenter != null) {
            this.mPresenter = presenter
        }
    }


    /**
     * Binds the fragment to its host and to the event bus. It also starts a version check with a
     * callback that expects no response, but only if a presenter was already applied.
     */
    override fun initView(view: View) {
        mHomeActivity = activity as HomeActivity
        busSubscription = RxBus.default.observeEvents(EventHolder::class.java)
            .subscribe(ConnectionEventHandler(this))
        if (::mPresenter.isInitialized) {
            // The use case handler and tagNodes live on HomePresenter, so this cast assumes the
            // applied presenter is that class.
            val homePresenter = mPresenter as HomePresenter
            homePresenter.useCaseHandler.execute(homePresenter.tagNodes, app.nodeline.usecase.VersionCheckUseCase.VersionCheckRequest(), VersionCheckNoResponseCallback())
        }

    }

    /**
     * Wires the whole screen: the toolbar and drawer, every click listener, the version and update
     * badge, the drawer width and the account-time label. It then handles the launch intent and
     * only at the end starts the presenter, so presenter callbacks find the views already set up.
     */
    override fun initData(view: View) {
        needsManualCheck = true
        val myToolbar = findCachedViewById(R.id.home_toolbar) as Toolbar?
        mHomeActivity.setSupportActionBar(myToolbar)
        val actionbar = mHomeActivity.supportActionBar
        (findCachedViewById(R.id.home_toolbar) as Toolbar).setNavigationOnClickListener { toggleDrawer() }
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true)
            // The 4 dp elevation is converted to pixels for the host's density.
            actionbar.setElevation(ViewUtils.dpToPx(4F, mHomeActivity))
        }
        (findCachedViewById(R.id.home_toolbar) as Toolbar).setOnClickListener { toggleDrawer() }
        viewsReady = true
        mHomeActivity.setListener(this)
        // On KitKat and later, ORs the translucent status flag into the flags of the window's
        // attributes object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = mHomeActivity.window
            val layoutParams = window.attributes
            layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or layoutParams.flags
        }
        (findCachedViewById(R.id.rl_dis_conn) as RelativeLayout).setOnTouchListener(
            HomeTouchListener(this)
        )
        // Starts the idle rotation of the ring icons before any VPN state is known.
        setLoadingAnimation(false)
        (findCachedViewById(R.id.select_line) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(R.id.recommended_awards) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(R.id.ly_down_software) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(R.id.rl_dis_conn) as RelativeLayout).setOnClickListener(this)
        (findCachedViewById(R.id.upload_log) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(R.id.go_purchase) as LinearLayout).setOnClickListener(this)
        val drawerMenuInfo = findCachedViewById(R.id.menu_version) as TextView
        val drawerString = mHomeActivity.resources.getString(R.string.menu_version)
        // Stays empty if the package lookup fails, so the drawer then shows the menu_version
        // template filled with an empty string.
        var versionName = ""
        if (mHomeActivity != null) {
            val packageManager = mHomeActivity.packageManager
            if (packageManager != null) {
                try {
                    val packageInfo = packageManager.getPackageInfo(mHomeActivity.packageName, PackageManager.GET_META_DATA)
                    versionName = packageInfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                }

            }
        }
        val dis = String.format(drawerString, versionName)
        drawerMenuInfo.text = dis
        (findCachedViewById(R.id.check_update) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(R.id.version_update_tip) as CardView).setOnClickListener(this)
        (findCachedViewById(R.id.close_update_tip) as ImageView).setOnClickListener(this)
        (findCachedViewById(R.id.click_copy_gid) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(R.id.user_account_page) as LinearLayout).setOnClickListener(this)
        // The drawer is fixed at 300 dp, converted to pixels and written back through its
        // DrawerLayout layout params.
        val clipWidth = ViewUtils.dpToPx(300.toFloat(), mHomeActivity).toInt()
        val layoutParams = (findCachedViewById(R.id.drawer_slide_layout) as LinearLayout).layoutParams as DrawerLayout.LayoutParams
        layoutParams.width = clipWidth
        (findCachedViewById(R.id.drawer_slide_layout) as LinearLayout).layoutParams = layoutParams
        // user_has_check_update is written true by checkAppVersion when a newer version was found.
        // While it holds, the drawer shows the upgrade text in place of the refresh icon.
        val hasClickUpdateButton = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("user_has_check_update", false)
        if (hasClickUpdateButton) {
            val hasNewVersion = findCachedViewById(R.id.menu_version_upgrade) as TextView
            hasNewVersion.visibility = View.VISIBLE
            val autoRenew = findCachedViewById(R.id.autoRenew_icon) as ImageView
            autoRenew.visibility = View.GONE
        }
        // apk_current_version_code is stored when check_update is tapped. It defaults to 0, so on
        // first use any positive installed code counts as newer.
        val storeVersionCode = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getInt("apk_current_version_code", 0)
        var currentVersionCode = 0
        val packageManager = mHomeActivity.packageManager
        if (packageManager != null) {
            try {
                val packageInfo = packageManager.getPackageInfo(mHomeActivity.packageName, PackageManager.GET_META_DATA)
                // On API levels above P the long version code is cut to Int, which keeps only its
                // low 32 bits. Older levels read the int field.
                currentVersionCode =
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toInt()
                    } else {
                        packageInfo.versionCode
                    }
            } catch (e: java.lang.Exception) {
            }

        }
        // The installed code is higher than the stored one, so the app was updated since the last
        // check. The update flag is reset and the badge goes back to the refresh icon. For
        // example, stored 41 and installed 42 resets the flag, while 42 and 42 leaves it alone.
        if (storeVersionCode < currentVersionCode) {
            mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("user_has_check_update", false).apply()
            val hasNewVersion = findCachedViewById(R.id.menu_version_upgrade) as TextView
            hasNewVersion.visibility = View.GONE
            val autoRenew = findCachedViewById(R.id.autoRenew_icon) as ImageView
            autoRenew.visibility = View.VISIBLE
        }
        ViewUtils.decorateView(mHomeActivity, findCachedViewById(R.id.check_update) as LinearLayout?)
        val initSendUserTime = mHomeActivity.getString(R.string.init_send_user_time)
        // record_user_time is kept as a string; the init_send_user_time resource is the default.
        // It must parse as a decimal integer for the label below.
        var strSendUserTime = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("record_user_time", initSendUserTime)
        val tvUserTime = findCachedViewById(R.id.user_account_info) as TextView?
        if (tvUserTime != null) {
            val assignTime = Integer.parseInt(strSendUserTime!!)
            tvUserTime.text = buildUserTimeText(assignTime)
            // LinkMovementMethod lets any clickable spans in the label react to taps.
            tvUserTime.movementMethod = LinkMovementMethod.getInstance()
        }
        // Runs after the views are wired, because it may show a snackbar or schedule a connect or
        // disconnect.
        handleIntentData(mHomeActivity.intent)

        if (::mPresenter.isInitialized) {
            mPresenter.start()
        }

    }

    /**
     * Swaps the four ring images between the ic_w set (true, used for state 2) and the
     * speed_success set (false). It does nothing while the fragment is detached.
     */
    fun updateVpnIcons(isStart: Boolean) {
        if (!isAdded) return
        if (isStart) {
            (findCachedViewById(R.id.iv1) as HomeImageView).setImageResource(R.drawable.ic_w_1)
            (findCachedViewById(R.id.iv2) as HomeImageView).setImageResource(R.drawable.ic_w_2)
            (findCachedViewById(R.id.iv3) as HomeImageView).setImageResource(R.drawable.ic_w_3)
            (findCachedViewById(R.id.iv4) as HomeImageView).setImageResource(R.drawable.ic_w_4)
        } else {
            (findCachedViewById(R.id.iv1) as HomeImageView).setImageResource(R.drawable.speed_success_one)
            (findCachedViewById(R.id.iv2) as HomeImageView).setImageResource(R.drawable.speed_success_two)
            (findCachedViewById(R.id.iv3) as HomeImageView).setImageResource(R.drawable.speed_success_three)
            (findCachedViewById(R.id.iv4) as HomeImageView).setImageResource(R.drawable.is_speeding_blue)
        }
    }

    /**
     * Shared failure path for a link attempt. It refreshes the activity, hides the progress
     * overlay, stops the refresh icon and shows msg, or the generic network error when msg is
     * empty. Code -44 also re-enables the connect button and reloads the current line with
     * GetLineRequest(true).
     */
    override fun onLinkError(code: Int, msg: String?) {
        if (!isAdded) return
        if (::mHomeActivity.isInitialized) {
            mHomeActivity.refreshData()
        }
        (findCachedViewById(R.id.fl_show_progress) as FrameLayout).visibility = View.GONE
        if (code == -44) {
            setDisconnectEnabled(true)
            val homePresenter = mPresenter as HomePresenter
            homePresenter.useCaseHandler.execute(
                homePresenter.getLines,
                GetLineRequest(true),
                CurrentLineCallback(homePresenter)
            )
        }
        val autoRenew = findCachedViewById(R.id.autoRenew_icon) as ImageView
        rotateView(autoRenew, false)
        if (!TextUtils.isEmpty(msg)) {
            showSnackbar(msg!!)
        } else {
            val msg = resources.getString(R.string.toast_net_error)
            showSnackbar(msg)
        }

    }

    /**
     * Skips the dialog when detached, because mHomeActivity might not be usable then.
     */
    override fun showDialog(dialog: DialogInfo) {
        if (!isAdded) return
        mHomeActivity.showApiDialog(dialog)
    }

    /**
     * Hides the connection counter and shows msg in the state label. updateVpnButton is passed
     * false as isEnabled, so the icon gets the neutral vector_base_color tint whatever isStart is.
     */
    fun showVpnState(isStart: Boolean, msg: String) {
        if (isAdded) {
            val tvConnTime = findCachedViewById(R.id.tv_vpn_conn_count) as TextView
            tvConnTime.visibility = View.GONE
            val tvState = findCachedViewById(R.id.tv_show_vpn_state) as TextView
            tvState.visibility = View.VISIBLE
            updateVpnButton(false, isStart)
            val tvShowState = findCachedViewById(R.id.tv_show_vpn_state) as TextView
            tvShowState.text = msg
        } 
    }

    
    /**
     * Stores the readable country name under net_line_auto_connect_country so showCurrentLine can
     * rebuild the text later. The name goes through two templates: main_node_auto_online, then
     * main_node_template. The nullable cast and ?. let it run when the view is missing.
     */
    override fun showCurrentCountry(country: String) {
        val countryName = CountryNames.getCountryName(country)
        mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("net_line_auto_connect_country", countryName).apply()
        val connectOnline = mHomeActivity.resources.getString(R.string.main_node_auto_online)
        val countryOnline = String.format(connectOnline, countryName)
        val centerLineTemplate = mHomeActivity.resources.getString(R.string.main_node_template)
        val currentLine = String.format(centerLineTemplate, countryOnline)
        val tvLine = findCachedViewById(R.id.current_line) as TextView?
        tvLine?.text = currentLine

    }

    
    /**
     * "00" is the default read from user_select_line_area. It gives an automatic-line text: the
     * online wording with the stored country when the activity's state is 2 and a country is
     * stored, otherwise the offline wording. Any other code is passed through
     * CountryNames.getCountryName into main_node_template.
     */
    override fun showCurrentLine(selectLine: String) {
        if (!isAdded) return
        var currentLine = ""
        if (selectLine == "00") {

            val appSharePreference = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            var byDefault = ""
            // The elvis covers a stored null as well as a missing key, so connCountry is never
            // null here.
            val connCountry = appSharePreference.getString("net_line_auto_connect_country", byDefault)?:byDefault
            if (!TextUtils.isEmpty(connCountry) && mHomeActivity.state == 2) {
                val centerLineTemplate = mHomeActivity.resources.getString(R.string.main_node_template)
                val connectOnline = mHomeActivity.resources.getString(R.string.main_node_auto_online)
                val countryOnline = String.format(connectOnline, connCountry.toString())
                currentLine = String.format(centerLineTemplate, countryOnline)
            } else {
                val centerLineTemplate = mHomeActivity.resources.getString(R.string.main_node_template)
                currentLine = String.format(
                    centerLineTemplate,
                    mHomeActivity.resources.getString(R.string.main_node_auto_offline)
                )
            }

        } else {
            val countryName = CountryNames.getCountryName(selectLine)
            val centerLineTemplate = mHomeActivity.resources.getString(R.string.main_node_template)
            currentLine = String.format(centerLineTemplate, countryName)
        }

        val currentLineView = findCachedViewById(R.id.current_line) as TextView?
        currentLineView?.text = currentLine
    }

    /**
     * Shows msg on the rl_home_group layout through the activity. If that layout cannot be found,
     * the call shows nothing.
     */
    fun showSnackbar(msg: String?) {
        if (toastShowing) return
        toastShowing = true
        if (findCachedViewById(R.id.rl_home_group) as RelativeLayout? != null) {
            val rlHomeGroup = findCachedViewById(R.id.rl_home_group) as RelativeLayout
            mHomeActivity.showSnackbar(rlHomeGroup, msg, null, false)
        }
        toastShowing = false
    }

    /**
     * Acts only on VPN_REQUEST_CODE. A denial re-enables the button, logs a Perm_Result event with
     * Approved false and shows a retry dialog, then returns. Approval records manualConnectKey,
     * queries the line version with the chosen line, and logs the approved event if a consent
     * screen was actually shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                setDisconnectEnabled(true)
                FileLogger.enqueue("User cancels VPN authorization")
                val bundle = Bundle()
                bundle.putString("User", LetsApplication.apiAgent?.rid)
                bundle.putString("Device", LetsApplication.apiAgent?.gid)
                bundle.putLong("Stamp", System.currentTimeMillis())
                bundle.putBoolean("Approved", false)
                FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Perm_Result", bundle)
                try {
                    // The dialog's content is already set by buildPermTipDialog, so these lookups
                    // find its views. A missing id throws at !!, and the catch below then drops
                    // the dialog silently.
                    val dialog = buildPermTipDialog()
                    val title = dialog.findViewById<TextView>(StripeR.id.title)!!
                    val contentMessage = dialog.findViewById<TextView>(StripeR.id.content)!!
                    val leftButton = dialog.findViewById<TextView>(R.id.left_btn)!!
                    val rightButton = dialog.findViewById<TextView>(R.id.right_btn)!!
                    title.text = mHomeActivity.resources.getString(R.string.dialog_vpn_perm_tip_title)
                    contentMessage.text = mHomeActivity.resources.getString(R.string.dialog_vpn_perm_desc)
                    // Only the right button is shown. It closes the dialog and relaunches the
                    // saved consent intent through startVpnWithIntent.
                    leftButton.visibility = View.GONE
                    rightButton.text = mHomeActivity.resources.getString(R.string.dialog_btn_again_ask_perm)

                    rightButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            if (dialog.isShowing) dialog.dismiss()
                            startVpnWithIntent(vpnPrepareIntent)
                        }

                    })
                    if (!dialog.isShowing) {
                        dialog.show()
                    }
                } catch (e: java.lang.Exception) {
                }

                return
            }

            // Recording manualConnectKey makes the first resume after the next initData
            // auto-connect.
            mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("manual_disconn_sdk", manualConnectKey).apply()
            if (isAdded) {
                // "00" is used when no line was chosen; ConnectCallback receives the chosen value
                // along with the presenter.
                val selectLine = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("user_select_line_area", "00")
                val homePresenter = mPresenter as HomePresenter
                homePresenter.useCaseHandler.execute(
                    homePresenter.queryUserSelectIp,
                    app.nodeline.usecase.LineVersionUseCase.LineVersionRequestValues(),
                    ConnectCallback(homePresenter, selectLine!!)
                )
            }

            if (vpnPermissionPending) {

                val bundle = Bundle()
                bundle.putString("User", LetsApplication.apiAgent?.rid)
                bundle.putString("Device", LetsApplication.apiAgent?.gid)
                bundle.putLong("Stamp", System.currentTimeMillis())
                bundle.putBoolean("Approved", true)
                FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Perm_Result", bundle)
                vpnPermissionPending = false
            }
        }
    }

    /**
     * v is checked against null above, so the when below always has a real id. Most drawer entries
     * call toggleDrawer first, which closes the drawer they were tapped in.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v?.id) {
            // The button is disabled first so repeated taps do nothing while the state code is
            // handled.
            R.id.rl_dis_conn -> {
                if (isAdded) {
                    setDisconnectEnabled(false)
                    viewsReady = false
                    val vpnState = mHomeActivity.refreshState()
                    FileLogger.enqueue("click button state: $vpnState")

                    // State 3 shows the conflict dialog once and re-enables the button. States 0
                    // and 4 ask for VPN consent, and state 2 stops the tunnel. Any other state
                    // leaves the button disabled here.
                    if (vpnState == 3) {
                        if (!conflictDialogShown) {
                            AlertDialog.Builder(mHomeActivity)
                                .setMessage(mHomeActivity.resources.getString(R.string.dialog_desc_conflict))
                                .setTitle(mHomeActivity.resources.getString(R.string.dialog_title_tip))
                                .setPositiveButton(
                                    mHomeActivity.resources.getString(R.string.dialog_btn_got),
                                    CancelDialogListener(this@HomeFragment)
                                )
                                .setCancelable(false).create().show()
                            conflictDialogShown = true
                        }
                        setDisconnectEnabled(true)
                    } else {
                        if (vpnState == 0 || vpnState == 4) {
                            requestVpnPermission()
                        } else if (vpnState == 2) {
                            FileLogger.enqueue("close vpn")
                            disconnectVpn()
                        }
                    }
                }
                // Runs even when the fragment is detached, so every tap is logged and tagged for
                // Link_Error.
                action = "button"
                FileLogger.enqueue("Click Button")
                val isNewInstallApp =
                    mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean(
                        "New_Install_App",
                        false
                    )
                val isFirstConnVPNSuccess =
                    mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean(
                        "First_Conn_VPN_Success",
                        false
                    )
                // Btn_Link is logged only while New_Install_App is true and no first successful
                // connection has been recorded. Time is added only when AppConfig.lastUpdate is
                // set; for example, lastUpdate 1000 ms before the tap logs Time 1000.
                if (isNewInstallApp && !isFirstConnVPNSuccess) {
                    val bundle = Bundle()
                    bundle.putString("User", LetsApplication.apiAgent?.rid)
                    bundle.putString("Device", LetsApplication.apiAgent?.gid)
                    bundle.putLong("Stamp", System.currentTimeMillis())
                    if (AppConfig.lastUpdate != null) bundle.putLong(
                        "Time",
                        System.currentTimeMillis() - AppConfig.lastUpdate!!
                    )
                    FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Btn_Link", bundle)
                }
            }
            R.id.select_line -> {
                toggleDrawer()

                val selectLineIntent = Intent(mHomeActivity, SelectLineActivity::class.java)
                startActivityForResult(
                    selectLineIntent,
                    SELECT_LINE_CODE
                )
            }
            // Logs Screen_Invitee with Time 0 and opens RecommendActivity. It then clears
            // User_has_input_reward_page, so onResume shows the plain drawer icon and the red dot
            // stays hidden.
            R.id.recommended_awards -> {
                toggleDrawer()
                val recommendOpenBundle = Bundle()
                recommendOpenBundle.putString("User", LetsApplication.instance!!.rid.toString())
                recommendOpenBundle.putString("Device", LetsApplication.instance!!.gid.toString())
                recommendOpenBundle.putLong("Stamp", System.currentTimeMillis())
                recommendOpenBundle.putLong("Time", 0)
                FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Screen_Invitee", recommendOpenBundle)

                val recommendActivityIntent = Intent(mHomeActivity, RecommendActivity::class.java)
                mHomeActivity.startActivity(recommendActivityIntent)

                mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("User_has_input_reward_page", false).apply()
                val hasRemind = findCachedViewById(R.id.remind_red) as TextView
                hasRemind.visibility = View.GONE
            }
            // Reverses showUpgradePromptOrUpdate(false): the line label comes back and the update
            // card is hidden.
            R.id.close_update_tip -> {
                val currentLine = findCachedViewById(R.id.current_line) as TextView
                currentLine.visibility = View.VISIBLE
                val versionTips = findCachedViewById(R.id.version_update_tip) as CardView
                versionTips.visibility = View.GONE

            }
            // Throttled with a tag kept on the check_update view, not on this card, so the two
            // entries share one last-click time. For example, a tap at 10000 ms stores 10000, a
            // tap at 13000 is ignored (3000 < 5000) without moving the tag, and a tap at 16000
            // stores 16000 and runs the check.
            R.id.version_update_tip -> {
                val checkUpdateWidget = findCachedViewById(R.id.check_update) as LinearLayout
                val currentClickTime = System.currentTimeMillis()
                val checkUpdateTag = checkUpdateWidget.getTag(R.id.last_click_time)
                // Ignore repeated taps within 5 seconds
                val isQuickClick = if (checkUpdateTag == null) {
                    checkUpdateWidget.setTag(R.id.last_click_time, currentClickTime)
                    false
                } else if (currentClickTime - (checkUpdateTag as Long) < 5000) {
                    true
                } else {
                    checkUpdateWidget.setTag(R.id.last_click_time, currentClickTime)
                    false
                }
                // return leaves onClick entirely; no code after the when runs in any case.
                if (isQuickClick) return

                (mPresenter as HomePresenter).checkUpdate(false)
            }
            // Same throttle with a 3-second window on the shared tag. Without a recorded newer
            // version, it spins the refresh icon, starts a check and stores the installed version
            // code so initData can later detect an upgrade. With one recorded, it opens the
            // download for the saved info.
            R.id.check_update -> {
                val checkUpdateWidget = findCachedViewById(R.id.check_update) as LinearLayout
                val currentClickTime = System.currentTimeMillis()
                val checkUpdateTag = checkUpdateWidget.getTag(R.id.last_click_time)
                // Ignore repeated taps within 3 seconds
                val isQuickClick = if (checkUpdateTag == null) {
                    checkUpdateWidget.setTag(R.id.last_click_time, currentClickTime)
                    false
                } else if (currentClickTime - (checkUpdateTag as Long)  < 3_000) {
                    true
                } else {
                    checkUpdateWidget.setTag(R.id.last_click_time, currentClickTime)
                    false
                }
                if (isQuickClick) return

                val hasClickUpdateButton = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("user_has_check_update", false)
                if (!hasClickUpdateButton) {
                    val autoRenew = findCachedViewById(R.id.autoRenew_icon) as ImageView
                    rotateView(autoRenew, true)

                    (mPresenter as HomePresenter).checkUpdate(false)
                    var currVersionCode = 0
                    val packageManager = mHomeActivity.packageManager
                    if (packageManager != null) {
                        try {
                            val packageInfo = packageManager.getPackageInfo(mHomeActivity.packageName, PackageManager.GET_META_DATA)
                            currVersionCode =
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    packageInfo.longVersionCode.toInt()
                                } else {
                                    packageInfo.versionCode
                                }
                        } catch (e: java.lang.Exception) {
                        }

                    }
                    mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putInt("apk_current_version_code", currVersionCode).apply()
                } else {
                    // app_version_updateInfo holds a Base64 object stream written by
                    // checkAppVersion. If it is missing or fails to read, info stays null and a
                    // fresh check runs.
                    var info: Any? = null
                    try {
                        val appVersionUpdateInfo = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("app_version_updateInfo", null)
                        if (appVersionUpdateInfo != null) {
                            val byteArray = Base64.decode(appVersionUpdateInfo, Base64.DEFAULT)
                            val bais = ByteArrayInputStream(byteArray)
                            val ois = ObjectInputStream(bais)
                            info = ois.readObject()
                        }
                    } catch (e: java.lang.Exception) {
                    }

                    if (info != null) {
                        mHomeActivity.downloadUpdate(info as AccountInfo)
                    } else {
                        (mPresenter as HomePresenter).checkUpdate(false)
                    }
                }
                return

            }
            // A separate 3-second throttle on this entry's own tag. The as-cast binds before the
            // subtraction, so the elapsed time is compared with 3000.
            R.id.click_copy_gid -> {
                val copyIdWidget = findCachedViewById(R.id.click_copy_gid) as LinearLayout
                val currentClickTime = System.currentTimeMillis()
                val copyIdTag = copyIdWidget.getTag(R.id.last_click_time)
                val isQuickClick = if (copyIdTag == null) {
                    copyIdWidget.setTag(R.id.last_click_time, currentClickTime)
                    false
                } else if (currentClickTime - copyIdTag as Long >= 3000) {
                    copyIdWidget.setTag(R.id.last_click_time, currentClickTime)
                    false
                } else {
                    true
                }
                if (isQuickClick) return

                val clipboard = mHomeActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the id text to the clipboard under the label "Copy ID" and confirms it
                // with a snackbar.
                val clip = ClipData.newPlainText("Copy ID", "$userId")
                clipboard.setPrimaryClip(clip)
                val rlHomeGroup = findCachedViewById(R.id.rl_home_group) as RelativeLayout
                mHomeActivity.showSnackbar(rlHomeGroup, mHomeActivity.resources.getString(R.string.toast_menu_id), null, false)
            }
            // Closes the drawer, then shows a two-button dialog. The left button only dismisses
            // it; the right one is handled by ProgressDialogListener. Any failure while building
            // it is swallowed.
            R.id.upload_log -> {
                    toggleDrawer()

                try {
                    // This return inside the try leaves onClick, not just this branch.
                    if (!isAdded) return
                    val customDialog = buildPermTipDialog()
                    val title = customDialog.findViewById<TextView>(StripeR.id.title)!!
                    val contentMessage = customDialog.findViewById<TextView>(StripeR.id.content)!!
                    val leftButton = customDialog.findViewById<TextView>(R.id.left_btn)!!
                    val rightButton = customDialog.findViewById<TextView>(R.id.right_btn)!!
                    title.text = mHomeActivity.resources.getString(R.string.dialog_title_log)
                    contentMessage.text = mHomeActivity.resources.getString(R.string.dialog_desc_log)
                    leftButton.text = mHomeActivity.resources.getString(R.string.dialog_btn_close)
                    rightButton.text = mHomeActivity.resources.getString(R.string.dialog_btn_log)
                    leftButton.setOnClickListener(app.account.login.DismissDialogListener(customDialog))

                    rightButton.setOnClickListener(
                        ProgressDialogListener(
                            this@HomeFragment,
                            customDialog
                        )
                    )
                    if (!mHomeActivity.isFinishing) {
                        customDialog.show()
                    }
                } catch (e: java.lang.Exception) {
                }

                }
            // Opens the url_how_download resource only when some app resolves ACTION_VIEW for it.
            // The menu_open_link event is logged either way.
            R.id.ly_down_software -> {
                toggleDrawer()
                val uri = Uri.parse(mHomeActivity.getString(R.string.url_how_download))

                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(mHomeActivity.packageManager) != null) {
                    mHomeActivity.startActivity(intent)
                }

                val bundle = Bundle()
                bundle.putLong("Stamp", System.currentTimeMillis())
                bundle.putString("User", LetsApplication.apiAgent?.rid)
                bundle.putString("Device", LetsApplication.apiAgent?.gid)
                FirebaseAnalytics.getInstance(mHomeActivity).logEvent("menu_open_link", bundle)
            }
            R.id.user_account_page -> {
                toggleDrawer()
                mHomeActivity.startActivity(Intent(mHomeActivity, DeviceManagerActivity::class.java))
            }
            // Sends a plain-text share intent with the email subject and body. It then adds
            // share_send_user_time to record_user_time whether or not a share app was found. For
            // example, a stored "30" plus a resource "7" stores "37". Parse errors and a detached
            // fragment at activity!! are caught and logged.
            R.id.go_purchase -> {
                

                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        mHomeActivity.getString(R.string.share_friends_email_subject)
                    )
                    intent.putExtra(Intent.EXTRA_TEXT, mHomeActivity.getString(R.string.share_friends_email_body))
                   
                    if (intent.resolveActivity(activity!!.packageManager) != null) {
                        startActivity(intent)
                    }
                    val defaultUserTime = mHomeActivity.getString(R.string.init_send_user_time)
                    var strSendUserTime = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("record_user_time", defaultUserTime)
                    var sendUserTime = Integer.parseInt(strSendUserTime!!)
                    sendUserTime += Integer.parseInt(
                        mHomeActivity.getString(R.string.share_send_user_time)
                    )
                    mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("record_user_time", sendUserTime.toString()).apply()
                } catch (e: java.lang.Exception) {
                    FileLogger.enqueue("share email e: $e")
                }

            }
        }

    }

    /**
     * Removes every pending runnable from the three handlers and disposes the bus subscription
     * before the cache is cleared. This keeps queued work from reaching views that belong to the
     * old layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mainHandler.removeCallbacksAndMessages(null)
        reconnectHandler.removeCallbacksAndMessages(null)
        statusHandler.removeCallbacksAndMessages(null)
        busSubscription?.dispose()

        releaseResources()

    }

    /**
     * Asks the activity to refresh its data when leaving the foreground, if initView has run.
     */
    override fun onPause() {
        super.onPause()
        
        if (::mHomeActivity.isInitialized) {
            mHomeActivity.refreshData()
        }

    }

    /**
     * Runs on every return to the foreground. It resyncs the button with the VPN state, refreshes
     * user info and the line label, and updates the drawer icon. It also schedules two one-shot
     * jobs: the reward tip at 2500 ms and the account-time label at 5000 ms.
     */
    override fun onResume() {
        super.onResume()
        refreshVpnState()

        // Only the first resume after initData checks the flag. A stored manualConnectKey
        // schedules AutoConnectRunnable after 1600 ms on a local handler.
        if (needsManualCheck) {
            val flagManual = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("manual_disconn_sdk", manualDisconnectKey)
            if (flagManual.equals(manualConnectKey, true)) {
                val autoConHandler = Handler()
                autoConHandler.postDelayed(AutoConnectRunnable(this@HomeFragment), 1600L)
            }
            needsManualCheck = false
        }
       
        if (::mPresenter.isInitialized) {
            (mPresenter as HomePresenter).refreshUserInfo(false)
        }

        // The tip is shown for 3000 ms only when the intent carries new_user_reward_tip and
        // has_show_new_user_reward is true. Clearing the flag afterwards makes it a one-time tip.
        reconnectHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    val intent = mHomeActivity.intent
                    if (intent != null) {
                        val newUserTip = intent.getStringExtra("new_user_reward_tip")
                        val hasShowNewUserTip = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("has_show_new_user_reward", false)
                        if (!TextUtils.isEmpty(newUserTip) && hasShowNewUserTip) {
                            mHomeActivity.showSnackbar(
                                findCachedViewById(R.id.rl_home_group) as RelativeLayout,
                                newUserTip,
                                3000,
                                false
                            )
                            mHomeActivity.getSharedPreferences(
                                "Lets_events",
                                Context.MODE_PRIVATE
                            ).edit().putBoolean("has_show_new_user_reward", false).apply()
                        }
                    }
                }
            },
            2500L
        )


        refreshSelectedLine()
        if (findCachedViewById(R.id.home_toolbar) as Toolbar? != null) {
            // Defaults to true, so until the reward page has been opened the toolbar shows the
            // drawer icon with the notification mark.
            val hasInput = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("User_has_input_reward_page", true)

            if (!hasInput) {
                (findCachedViewById(R.id.home_toolbar) as Toolbar).setNavigationIcon(R.drawable.drawer_top)
                val hasRemind = findCachedViewById(R.id.remind_red) as TextView
                hasRemind.visibility = View.GONE
            } else {
                (findCachedViewById(R.id.home_toolbar) as Toolbar).setNavigationIcon(R.drawable.drawer_top_notify)
            }
        }
        val initSendUserTime = mHomeActivity.getString(R.string.init_send_user_time)
        // Read now and captured by the runnable, so a change to record_user_time during the next 5
        // seconds shows only on a later resume.
        var strSendUserTime = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("record_user_time", initSendUserTime)
        statusHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    val tvUserTime = findCachedViewById(R.id.user_account_info) as TextView?
                    if (tvUserTime != null) {
                        tvUserTime.text = buildUserTimeText(Integer.parseInt(strSendUserTime!!))
                        tvUserTime.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            },
            5000
        )
    }

    /**
     * Same refresh as onPause, guarded the same way.
     */
    override fun onStop() {
        super.onStop()

        if (::mHomeActivity.isInitialized) {
            mHomeActivity.refreshData()
        }
    }

    /**
     * VpnService.prepare returns null when consent is already granted, so the OK result is fed
     * straight into onActivityResult. Otherwise a Perm_Request event is logged and the consent
     * screen is launched. An IllegalStateException from prepare is only logged; any other
     * exception also shows the prepare-error snackbar.
     */
    fun requestVpnPermission() {
        try {
            vpnPrepareIntent = VpnService.prepare(mHomeActivity)
        } catch (e: IllegalStateException) {
            FileLogger.enqueue("home", "vpn prepare", e.message)
            return
        } catch (e: Exception) {
            FileLogger.enqueue("home", "vpn prepare", e.message)
            val msg = mHomeActivity.resources.getString(R.string.toast_vpn_service_prepare_error)
            showSnackbar(msg)
            return
        }
        if (vpnPrepareIntent == null){
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null)
        } else {
            val bundle = Bundle()
            bundle.putString("User", LetsApplication.apiAgent?.rid)
            bundle.putString("Device", LetsApplication.apiAgent?.gid)
            bundle.putLong("Stamp", System.currentTimeMillis())
            FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Perm_Request", bundle)
            startVpnWithIntent(vpnPrepareIntent)
        }
    }

    /**
     * Stops the tunnel before showing the non-cancelable notice, so the dialog never sits over a
     * running connection.
     */
    fun showNotAllowedDialog() {
        FileLogger.enqueue("not de or id")
        disconnectVpn()
        AlertDialog
            .Builder(mHomeActivity)
            .setTitle(mHomeActivity.getString(R.string.dialog_title_tip))
            .setMessage(mHomeActivity.getString(R.string.not_allow_connect))
            .setCancelable(false)
            .setPositiveButton(
                mHomeActivity.getString(R.string.dialog_btn_got),
                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }
            )
            .create()
            .show()
    }

    /**
     * Stores manualDisconnectKey so a later first resume does not auto-connect, then starts the
     * spinner countdown with delayTime.
     */
    fun disconnectVpn() {
    
        mHomeActivity.stopVpn()
        mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("manual_disconn_sdk", manualDisconnectKey).apply()
        startSpinnerAnimation(delayTime)
    }

    /**
     * Builds an untitled dialog with a transparent window background around the
     * custom_message_dialog layout. Back and outside taps do not close it, so its buttons are the
     * only way out. Callers look up views only after this returns, because setContentView has run
     * by then.
     */
    private fun buildPermTipDialog(): Dialog {
        val dialog = Dialog(mHomeActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.custom_message_dialog)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        return dialog
    }

    /**
     * Reads the START drawer's state and opens or closes drawer_slide_layout to match. Called from
     * a drawer entry, it closes the open drawer.
     */
    fun toggleDrawer() {
        val homeDrawer = findCachedViewById(R.id.home_drawer_layout) as DrawerLayout
        if (!homeDrawer.isDrawerOpen(GravityCompat.START)) {
            homeDrawer.openDrawer(findCachedViewById(R.id.drawer_slide_layout) as LinearLayout)
        } else {
            homeDrawer.closeDrawer(findCachedViewById(R.id.drawer_slide_layout) as LinearLayout)
        }
    }

    /**
     * The default is the country of the first locale in LocaleList on N and later, or of
     * Locale.getDefault before that. A value saved under the activity's countryKey wins. For
     * example, locale en-US with nothing saved returns "US", and a locale without a country gives
     * "".
     */
    fun getUserCountry(): String? {
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) LocaleList.getDefault().get(0) else Locale.getDefault()
        var defaultCountry = locale.country
        val showCountry = mHomeActivity.countryKey

        if (defaultCountry == null) defaultCountry = ""
        var savedCountry = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString(showCountry, defaultCountry)
        return savedCountry
    }

    /**
     * Brings the button in line with the activity's state code. 1 starts the spinner countdown
     * with retryDelay. 2 shows the stop label with the ic_w icons, and any other value shows the
     * start label with the speed_success icons. Both of those re-enable the button.
     */
    fun refreshVpnState() {
        val vpnState = mHomeActivity.refreshState()
        FileLogger.enqueue("getVpnState:$vpnState")
        when (vpnState) {
            1 -> {
                startSpinnerAnimation(retryDelay)
            }
            2 -> {
                val resources = mHomeActivity.resources
                val stopMsg = resources.getString(R.string.main_btn_stop)
                showVpnState(true, stopMsg)
                updateVpnIcons(true)

                // Repeats the untinted button update that showVpnState already made.
                updateVpnButton(false, true)
                setDisconnectEnabled(true)
            }
            else -> {
                setDisconnectEnabled(true)
                val resources = mHomeActivity.resources
                val startMsg = resources.getString(R.string.main_btn_start)
                showVpnState(false, startMsg)
                updateVpnIcons(false)

                updateVpnButton(false, false)
            }
        }
    }

    /**
     * Shows the removed dialog. If the state is 2, it also disables the button, stores
     * manualDisconnectKey so resume does not reconnect, stops the tunnel and runs the spinner
     * countdown.
     */
    override fun handleGidMismatch() {
        if (!isAdded)return
       
        if (::mHomeActivity.isInitialized) {
            mHomeActivity.refreshData()
        }
        mHomeActivity.showRemovedDialog()
        val state = mHomeActivity.refreshState()
        if (state == 2) {
            setDisconnectEnabled(false)
            viewsReady = false
            FileLogger.enqueue("gid not match rid auto disconnect: $state")
            mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("manual_disconn_sdk", manualDisconnectKey).apply()
            mHomeActivity.stopVpn()

            startSpinnerAnimation(delayTime)
        }
    }

    /**
     * Reads the chosen line through the application's preferences, defaulting to "00". A stored
     * empty string is skipped, so the label keeps its current text.
     */
    fun refreshSelectedLine() {
        val application = LetsApplication.instance!!
        val manualSelect = application.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("user_select_line_area", "00")
        if (!TextUtils.isEmpty(manualSelect)) {
            
            showCurrentLine(manualSelect!!)
        }
    }

    /**
     * Registers the device with Intercom using gid as the user id and the country from
     * getUserCountry as a custom attribute. The !! requires LetsApplication.apiAgent and its gid
     * to be set.
     */
    fun registerIntercomUser() {
        var country = getUserCountry()
        val userAttr = UserAttributes.Builder()
            .withCustomAttribute("Country", country)
            .build()

        val gid = LetsApplication.apiAgent?.gid!!
        val registration = Registration.create().withUserId(gid).withUserAttributes(userAttr)
        Intercom.client().registerIdentifiedUser(registration)
    }



    override val layoutId: Int
        get() = R.layout.home_fl

    override fun releaseResources() {
        // Empties the view cache so lookups after the view is rebuilt find the new views.
        viewCache?.clear()
    }

    // Looks up a view of the fragment's layout once and keeps it for later calls
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        // A failed lookup stores null, which the next call treats as absent and tries again.
        if (cachedView == null) {
            // view is null before the layout exists and after onDestroyView. Callers that cast
            // with a non-null "as" need the view to exist at that point.
            val rootView = view ?: return null
            cachedView = rootView.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    /**
     * Handles the launch intent. The RemoveCurrentAccount extra shows a snackbar. A data URI's
     * query may set upgrade=true (refresh), action=connect or disConnect (case-insensitive, run
     * after 1600 ms) and jump (opened when it starts with http). The data is then cleared on the
     * activity's current intent so it is not handled twice.
     */
    fun handleIntentData(intent: Intent?) {
        if (!::mHomeActivity.isInitialized) return
        if (intent == null) return
        val removeCurrentAccount = intent.getBooleanExtra("RemoveCurrentAccount", false)
        if (removeCurrentAccount) {
            val toastMsg = mHomeActivity.getString(R.string.toast_exit_account_success)
            showSnackbar(toastMsg)
        }

        val data = intent.data

        if (data != null) {
            val actionVal = data.getQueryParameter("action")
            val jumpUrl = data.getQueryParameter("jump")
            if (data.getBooleanQueryParameter("upgrade", false)) mHomeActivity.refreshData()
            hasIntentData = true
            if (actionVal.equals("connect", true)) {
                val handler = Handler()
                handler.postDelayed(
                    Runnable { requestVpnPermission() },
                    1600
                )
            } else if (actionVal.equals("disConnect", true)) {
                val handler = Handler()
                handler.postDelayed(Runnable { disconnectVpn() }, 1600)
            }

            if (!TextUtils.isEmpty(jumpUrl)) {
                if (jumpUrl!!.startsWith("http", true)) {
                    
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl))
                    if (intent.resolveActivity(mHomeActivity.packageManager) != null) {
                        mHomeActivity.startActivity(intent)
                    }
                }
            }
            val intentFromActivity = mHomeActivity.intent
            intentFromActivity.data = null
        }
    }

    /**
     * true starts an update check through the presenter. false swaps the line label for the update
     * card, which close_update_tip reverses.
     */
    fun showUpgradePromptOrUpdate(hasUpgrade: Boolean) {
        if (hasUpgrade) (mPresenter as HomePresenter).checkUpdate(true)
        else {
            val currentLine = findCachedViewById(R.id.current_line) as TextView
            currentLine.visibility = View.GONE
            val versionTips = findCachedViewById(R.id.version_update_tip) as CardView
            versionTips.visibility = View.VISIBLE
        }
    }

    /**
     * Marks a consent request as pending, then launches the given intent, or prepares a new one
     * when none is given. A null from prepare feeds RESULT_OK straight in. Any exception, such as
     * ActivityNotFoundException from the launch, is logged, shows the VPN module error dialog once
     * and logs Tip_Error_Lack.
     */
    fun startVpnWithIntent(prepareIntent: Intent?) {
        try {
            if (!isAdded) return
            vpnPermissionPending = true
            if(prepareIntent!=null){
                vpnPrepareIntent = prepareIntent
                startActivityForResult(vpnPrepareIntent,VPN_REQUEST_CODE)
            } else {
                vpnPrepareIntent = VpnService.prepare(mHomeActivity)
                if (vpnPrepareIntent == null) onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null)
                else startActivityForResult(vpnPrepareIntent,VPN_REQUEST_CODE)
            }
           
          
        } catch (e: java.lang.Exception) {
            FileLogger.enqueue("vpn perm e: $e")
            if (!conflictDialogShown) {
                AlertDialog.Builder(mHomeActivity)
                    .setMessage(mHomeActivity.resources.getString(R.string.dialog_desc_vpn_module))
                    .setTitle(mHomeActivity.resources.getString(R.string.dialog_title_error))
                    .setPositiveButton(
                        mHomeActivity.resources.getString(R.string.dialog_btn_ok),
                        CloseDialogListener(this@HomeFragment)
                    )
                    .setCancelable(false).create().show()
                conflictDialogShown = true
            }
            val bundle = Bundle()
            bundle.putString("User", LetsApplication.apiAgent?.rid)
            bundle.putString("Device", LetsApplication.apiAgent?.gid)
            bundle.putLong("Stamp", System.currentTimeMillis())
            FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Tip_Error_Lack", bundle)

        }
    }

    /**
     * Fills main_user_status with the platinum level name, the number and the day unit. The first
     * place the number appears in the result is colored and enlarged 1.5 times, only while
     * attached. For example, 30 spans the two characters of the first "30". Any exception returns
     * just the number.
     */
    fun buildUserTimeText(second: Int): SpannableString {
        return try {
            val userAccountTemp = resources.getString(R.string.main_user_status)
            val plan = LetsApplication.instance!!.resources.getString(R.string.user_lvl_platinum)
            val assignTime = second.toString()
            val unitDay = mHomeActivity.getString(R.string.time_unit_day)
            val userAccountState = String.format(userAccountTemp, plan, assignTime, unitDay)
            val loadingMsg = SpannableString(userAccountState)

            if (userAccountState.contains(assignTime)) {
                if (isAdded) {
                    val color = ContextCompat.getColor(
                        mHomeActivity,
                        if (AppConfig.status != AppConfig.ZERO) R.color.home_bottom_bg else R.color.line_wifi_red
                    )
                    val startIndex = userAccountState.indexOf(assignTime)
                    val endIndex = startIndex + assignTime.length
                    loadingMsg.setSpan(
                        ForegroundColorSpan(color),
                        startIndex,
                        endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    loadingMsg.setSpan(
                        RelativeSizeSpan(1.5.toFloat()),
                        startIndex,
                        endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

            }
            loadingMsg
        } catch (e: java.lang.Exception) {
            FileLogger.enqueue("setUserTime E: $e")
            val msg = "$second"
            SpannableString(msg)
        }
    }

    /**
     * Stops iv1 to iv3 and restarts them with 1300, 1800 and 2000 when isConn is true, or with
     * 3000, 6000 and 9000 otherwise. iv4 is not touched. It does nothing while detached.
     */
    fun setLoadingAnimation(isConn: Boolean) {
        if (!isAdded) return
        (findCachedViewById(R.id.iv1) as HomeImageView).stopRotation()
        (findCachedViewById(R.id.iv2) as HomeImageView).stopRotation()
        (findCachedViewById(R.id.iv3) as HomeImageView).stopRotation()
        if (isConn) {
            (findCachedViewById(R.id.iv1) as HomeImageView).startRotation(1300L)
            (findCachedViewById(R.id.iv2) as HomeImageView).startRotation(1800L)
            (findCachedViewById(R.id.iv3) as HomeImageView).startRotation(2000L)
        } else {
            (findCachedViewById(R.id.iv1) as HomeImageView).startRotation(3000L)
            (findCachedViewById(R.id.iv2) as HomeImageView).startRotation(6000L)
            (findCachedViewById(R.id.iv3) as HomeImageView).startRotation(9000L)
        }
    }

    /**
     * Sets both clickable and enabled, so the touch listener and the click listener both see the
     * change. It does nothing when the view cannot be found.
     */
    fun setDisconnectEnabled(isConn: Boolean) {
        if (findCachedViewById(R.id.rl_dis_conn) as RelativeLayout? != null) {
            val vpnReadyBt = findCachedViewById(R.id.rl_dis_conn) as RelativeLayout
            vpnReadyBt.isClickable = isConn
            vpnReadyBt.isEnabled = isConn
        }
    }

    /**
     * Sets the state label's top icon from isConnected and tints a copy of it. The tint is
     * vpn_start_bg when enabled and disconnected, vpn_stop_bg when enabled and connected, and
     * vector_base_color otherwise. Every call in this class passes isEnabled false, so the neutral
     * color is used.
     */
    fun updateVpnButton(isEnabled: Boolean, isConnected: Boolean) {
        if (!isAdded) return
        val textDrawable: Drawable
        if (isConnected)
            textDrawable =
                ContextCompat.getDrawable(mHomeActivity, R.drawable.vector_vpn_conn)!!
        else
            textDrawable =
                ContextCompat.getDrawable(mHomeActivity, R.drawable.vector_vpn_close)!!

        val vpnSwitch = findCachedViewById(R.id.tv_show_vpn_state) as TextView
        vpnSwitch.setCompoundDrawables(
            null,
            textDrawable,
            null,
            null
        )
        // Tinting a new drawable from the constant state, wrapped and mutated, keeps the tint off
        // other users of the same resource.
        var outDrawable: Drawable = textDrawable
        val state = textDrawable.getConstantState()
        if (state != null) {
            outDrawable = state.newDrawable()
        }
        outDrawable =
            DrawableCompat.wrap(outDrawable).mutate()
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to the
        // intrinsic size here.
        outDrawable.setBounds(0, 0, textDrawable.intrinsicWidth, textDrawable.intrinsicHeight)

        if (isEnabled && !isConnected) {
          
            DrawableCompat.setTint(
                outDrawable,
                ContextCompat.getColor(mHomeActivity, R.color.vpn_start_bg)
            )
            val stateText = findCachedViewById(R.id.tv_show_vpn_state) as TextView
            stateText.setTextColor(
                ContextCompat.getColor(
                    mHomeActivity,
                    R.color.vpn_start_bg
                )
            )
        } else if (isEnabled && isConnected) {
        
           
            DrawableCompat.setTint(
                outDrawable,
                ContextCompat.getColor(mHomeActivity, R.color.vpn_stop_bg)
            )
            val stateText = findCachedViewById(R.id.tv_show_vpn_state) as TextView
            stateText.setTextColor(
                ContextCompat.getColor(
                    mHomeActivity,
                    R.color.vpn_stop_bg
                )
            )
        }
        else{
            
           
            DrawableCompat.setTint(
                outDrawable,
                ContextCompat.getColor(mHomeActivity, R.color.vector_base_color)
            )
            val stateText = findCachedViewById(R.id.tv_show_vpn_state) as TextView
            stateText.setTextColor(
                ContextCompat.getColor(
                    mHomeActivity,
                    R.color.vector_base_color
                )
            )
        }
        (findCachedViewById(R.id.tv_show_vpn_state) as TextView).setCompoundDrawables(null, outDrawable, null, null)


    }

    /**
     * Maps a link failure code to UI. 100 and 101 show an account dialog; 102 stores
     * manualDisconnectKey, logs an expiry event and offers PurchaseActivity. 103 to 106 show the
     * network snackbar, 107 shows maintenance, 108 shows the prepare error, 110 checks the upgrade
     * block and -151 shows status. Every code, unlisted ones included, logs Link_Error with
     * action, time since connectStartTime and the code.
     */
    fun showRequestError(status: String, code: Int, failJson: JSONObject) {
        val application = LetsApplication.instance!!
        val selectCountry = application.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("user_select_line_area", "00")!!

        val builder = AlertDialog.Builder(mHomeActivity)
        builder.setCancelable(false)

        when (code) {
            100, 101 -> {
                builder.setMessage(resources.getString(R.string.dialog_desc_account_error))
                    .setTitle(resources.getString(R.string.dialog_title_account_error))
                builder.setPositiveButton(
                    resources.getString(R.string.dialog_btn_pay_cancel),
                    DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }
                ).setNegativeButton(
                    resources.getString(R.string.dialog_btn_close),
                    DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }
                )
                val alert = builder.create()
                alert.show()

                styleDialogButtons(alert)
            }
            102 -> {
                
                mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("manual_disconn_sdk", manualDisconnectKey).apply()
                // user_previous_level 2 or 3 logs DLG_Expired_Paid; any other value, including the
                // default 0, logs DLG_Expired.
                val previousLevel = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getInt("user_previous_level", 0)
                val bundle = Bundle()
                when (previousLevel) {
                    2, 3 -> FirebaseAnalytics.getInstance(mHomeActivity).logEvent("DLG_Expired_Paid", bundle)
                    else -> FirebaseAnalytics.getInstance(mHomeActivity).logEvent("DLG_Expired", bundle)
                }
                builder.setMessage(resources.getString(R.string.dialog_desc_payment_expired))
                    .setTitle(resources.getString(R.string.dialog_title_payment_expired))
                builder.setPositiveButton(
                    resources.getString(R.string.dialog_btn_buy),
                    DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        startActivity(Intent(mHomeActivity, PurchaseActivity::class.java))
                    }
                )
                val alert = builder.create()
                alert.setCanceledOnTouchOutside(false)
                alert.show()

                styleDialogButtons(alert)
            }
            103, 104, 105, 106 -> {
                val msg1 = mHomeActivity.resources.getString(R.string.toast_net_error)
                showSnackbar(msg1)
            }
            107 -> {
                
                // With the automatic line ("00") only the network snackbar is shown. A chosen line
                // gets a dialog that can open SelectLineActivity to pick another.
                if (selectCountry == "00") {
                    val msg1 = mHomeActivity.resources.getString(R.string.toast_net_error)
                    showSnackbar(msg1)
                } else {
                    builder.setMessage(resources.getString(R.string.dialog_desc_maintain))
                        .setTitle(resources.getString(R.string.dialog_title_maintain))
                    builder.setPositiveButton(
                        resources.getString(R.string.dialog_btn_chg_location),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                p0?.dismiss()
                                val selectLineIntent = Intent(mHomeActivity, SelectLineActivity::class.java)
                                startActivityForResult(selectLineIntent, SELECT_LINE_CODE)
                            }
                        }
                    )
                        .setNegativeButton(
                            resources.getString(R.string.dialog_btn_close),
                            DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }
                        )
                    val alert = builder.create()
                    alert.show()
                    
                    styleDialogButtons(alert)
                }
            }
            108 -> {
                val msg1 = mHomeActivity.resources.getString(R.string.toast_vpn_service_prepare_error)
                showSnackbar(msg1)
            }
            110 -> {
               
                // Reads extension.upgrade.version with opt methods, so a missing object skips the
                // check. The update is offered only when the activity's isNewerVersion accepts the
                // remote name against the installed versionName, which is "" if the lookup fails.
                val extensionObj = failJson.optJSONObject("extension")
                if (extensionObj != null) {
                    val upgradeObj = extensionObj.optJSONObject("upgrade")
                    if (upgradeObj != null) {
                        val remoteVersionName = upgradeObj.optString("version")
                        var currVersion = ""
                        val packageManager = mHomeActivity.packageManager
                        if (packageManager != null) {
                            try {
                                val packageInfo = packageManager.getPackageInfo(mHomeActivity.packageName, PackageManager.GET_META_DATA)
                                currVersion = packageInfo.versionName
                            } catch (e: PackageManager.NameNotFoundException) {
                            }

                        }
                        if (mHomeActivity.isNewerVersion(remoteVersionName, currVersion)) showUpgradePromptOrUpdate(true)
                    }
                }
            }
            -151 -> {
                showSnackbar(status)
            }
        }

        val bundle = Bundle()
        bundle.putString("Action", action)
        bundle.putString("User", LetsApplication.apiAgent?.rid)
        bundle.putString("Device", LetsApplication.apiAgent?.gid)
        bundle.putLong("Time", System.currentTimeMillis() - connectStartTime)
        bundle.putLong("Stamp", System.currentTimeMillis())
        bundle.putString("Result", code.toString())
        FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Link_Error", bundle)
    }

    /**
     * getButton gives the buttons only once the dialog is shown, so every caller calls this after
     * show(). API 23 and later use the one-argument setTextAppearance; older levels pass the
     * context.
     */
    fun styleDialogButtons(alert: AlertDialog) {
        val btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        val btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnPositive.setTextAppearance(
                R.style.DialogButton
            )
            btnNegative.setTextAppearance(
                R.style.DialogButton
            )
        } else {
            btnPositive.setTextAppearance(mHomeActivity, R.style.DialogButton)
            btnNegative.setTextAppearance(
                mHomeActivity,
                R.style.DialogButton
            )
        }
    }

    /**
     * Rotates a view by full turns of 1500 ms each, linear and repeating. The animator is built
     * once and stays bound to the view passed on the first call; every call in this class passes
     * autoRenew_icon. apply true starts it when idle, and false cancels it when running.
     */
    fun rotateView(targetView: View, apply: Boolean) {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(targetView, "rotation", 0F, 360F).apply {
                duration = 1500
                interpolator = LinearInterpolator()
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
            }
        }

        val anim = rotateAnimator?:return
        if (apply) {
            if (!anim.isRunning){
                rotateAnimator!!.start()
            }
           
        } else {
            if (anim.isRunning) {
                rotateAnimator!!.cancel()
            }

        }
    }

    // Starts the tunnel on the line the use case found; the spinner runs until the state settles.
    fun startLink(connType: String, lineBean: LineBean, lineVersion: String) {
        // Stamps the start time that showRequestError uses for Link_Error. is_smart_stream
        // defaults to true. When startVpn returns false, the button, disabled by the tap in
        // onClick, is enabled again.
        connectStartTime = System.currentTimeMillis()
        val isSmart = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("is_smart_stream", true)
        if (mHomeActivity.startVpn(isSmart, lineBean, connType, lineVersion, false)) startSpinnerAnimation(retryDelay)
        else setDisconnectEnabled(true)
    }

    // The drawer's account entry: the account name, then its level and the days left on it.
    fun showUserInfo(level: String, expiresAt: Long, remainingMs: Long, gearId: String, regId: String, name: String, levelCode: Int) {
        userId = gearId
        if (!isAdded) return
        // Days are rounded up from milliseconds. For example, 90,000,000 ms is 1.04 days and shows
        // 2, while zero or negative time gives 0 and only the level is shown. An empty name falls
        // back to the menu_account string.
        val days = Math.ceil(remainingMs / 86_400_000.0).toInt()
        val status = if (days > 0) getString(R.string.menu_account_status, level, days.toString(), getString(R.string.time_unit_day)) else level
        (findCachedViewById(R.id.user_account_status) as TextView?)?.text = (if (name.isEmpty()) getString(R.string.menu_account) else name) + "\n" + status
    }

    // Keeps a newer version for check_update (app_version_updateInfo) and offers it.
    fun checkAppVersion(info: AccountInfo, showTip: Boolean) {
        // Stops the refresh icon first, so it halts even when no newer version is found.
        if (!isAdded) return
        rotateView(findCachedViewById(R.id.autoRenew_icon) as ImageView, false)
        val current = mHomeActivity.packageManager.getPackageInfo(mHomeActivity.packageName, 0).versionName ?: ""
        if (!mHomeActivity.isNewerVersion(info.version ?: "", current)) return
        val bytes = java.io.ByteArrayOutputStream()
        // The info is stored as an object stream in Base64 together with user_has_check_update
        // true. check_update reads it back, and initData uses the flag to show the upgrade badge.
        java.io.ObjectOutputStream(bytes).use { it.writeObject(info) }
        mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("user_has_check_update", true)
            .putString("app_version_updateInfo", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply()
        mHomeActivity.showInfo(info)
    }

    /**
     * Removes any queued countdown, switches the rings to their connecting values and stores delay
     * in animationDelay. It then posts a new VpnStatusCountdownRunnable with 0 ms delay, so it
     * runs on the next pass of the handler's looper, not inside this call.
     */
    fun startSpinnerAnimation(delay: Long) {
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        setLoadingAnimation(true)

        animationDelay = delay
        pendingRunnable = VpnStatusCountdownRunnable(this@HomeFragment)
        mainHandler.postDelayed(pendingRunnable!!, 0)
    }

}
