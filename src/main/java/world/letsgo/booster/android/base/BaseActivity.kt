/*
 * Base screen for the VPN app: it binds to ProxyService over AIDL, turns the service's
 * connection-state and result callbacks into updates on the home fragment and Firebase Analytics
 * events, and starts or stops the tunnel through the bound interface. onCreate inflates layoutId,
 * calls initViews, binds the service and builds an UpgradePresenterImpl. Callbacks arrive on
 * binder threads and are mostly re-posted to the main thread through handler. Location replies are
 * checked for an allowed country and a newer app version. Subclasses supply the abstract hooks for
 * node storage, failures, upgrade prompts, region rejection and service readiness, and get shared
 * dialogs, snackbars and the APK download flow.
 */
package world.letsgo.booster.android.base

import app.account.model.DialogInfo
import account.remote.UpgradeChecker
import app.home.EventHolder
import app.home.EventKind
import app.home.HomeFragment
import app.user.info.AccountInfo
import app.lineselect.model.LineBean
import app.nodeline.view.UpgradePresenter
import app.nodeline.view.UpgradeView
import app.nodeline.view.RxBus
import app.nodeline.view.UpgradePresenterImpl
import app.config.AppConfig
import app.core.util.ApkDownloader
import app.core.util.FileLogger
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.LocaleList
import android.os.RemoteException
import android.os.TransactionTooLargeException
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.topshow.snackbar.SnackbarContentLayout
import com.topshow.snackbar.TopSnackbar
import me.imid.swipebacklayout.lib.SwipeBackLayout
import me.imid.swipebacklayout.lib.app.SwipeBackActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import world.letsgo.booster.android.aidl.IProxyService
import world.letsgo.booster.android.aidl.IProxyServiceCallback
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.home.HomeActivity
import world.letsgo.booster.android.proxy.ProxyService
import world.prima.vpn.android.pro.R
import java.util.Locale

/**
 * Acts as both the ServiceConnection for ProxyService and the UpgradeView for the upgrade
 * presenter, so the service and the presenter both call back into this instance.
 */
abstract class BaseActivity : SwipeBackActivity(), ServiceConnection, UpgradeView {

    /**
     * AIDL proxy for the bound service; it is null until onServiceConnected and again after
     * onDestroy or a DeadObjectException on unregister, and every VPN call checks it first.
     */
    var proxyService: IProxyService? = null
    var binder: IBinder? = null
    /**
     * True once serviceCallback has been registered, so a repeated onServiceConnected does not
     * register it twice; onServiceDisconnected and onDestroy reset it.
     */
    var serviceBound = false
    @JvmField
    var apiDialog: Dialog? = null
    @JvmField
    var listener: HomeFragment? = null
    var removedDialog: Dialog? = null
    /**
     * Kept after dismissal so hideLoadingDialog can find it; showLoadingDialog replaces it only
     * when it is not showing.
     */
    var loadingDialog: Dialog? = null

    abstract val layoutId: Int
    var basePresenter: UpgradePresenter? = null
    /**
     * Local IP taken from the "location" object of a service reply in parseLocation.
     */
    var currentIp: String? = null

    /**
     * Shared logic
     */
    abstract fun saveNodes(nodeList: String)
    /**
     * Called on the main thread with the reply's "errno" (0 when absent) and the parsed JSON of a
     * failed deal.
     */
    abstract fun handleDealFailure(status: String, code: Int, response: JSONObject)
    /**
     * parseLocation passes false here when the service reports a newer version than the installed
     * one.
     */
    abstract fun showUpgradePrompt(forced: Boolean)
    /**
     * parseLocation calls this when the reported country is anything other than "de" or "id".
     */
    abstract fun onRegionUnsupported()
    /**
     * Called after each handled onServiceConnected, including a reconnect while serviceBound is
     * already true.
     */
    abstract fun onServiceReady()
    /**
     * onCreate calls this before binding when a nonzero StartSericeConnTime is stored.
     */
    abstract fun reportServiceAlive()
    /**
     * Called right after setContentView(layoutId), so the views in that layout can be looked up.
     */
    abstract fun initViews()

    /**
     * Last state code from the service: 1 connecting, 2 connected, 3 disconnecting, 4
     * disconnected, and 0 when unknown or before any callback.
     */
    var state = 0
    var trafficDownload: Long = 0
    var trafficUpload: Long = 0

    /**
     * Receives calls from ProxyService on binder threads; UI work is posted to handler, and the
     * other callbacks run on the calling thread.
     */
    val serviceCallback = object : IProxyServiceCallback.Stub() {
        override fun stateChanged(stateCode: Int) {
            FileLogger.enqueue("conn state $stateCode")
            // LetsApplication.isConnected is true only for state 2, so every other code, including
            // unknown ones, counts as not connected.
            if (state != stateCode) state = stateCode
            LetsApplication.instance!!.isConnected = state == 2
            // Each branch re-checks listener and isAdded inside the posted block, because the
            // fragment can be detached between the callback and the post running.
            when (state) {
                // disconnecting
                3 -> handler.post {
                    listener?.apply {
                        if (isAdded) {
                            setDisconnectEnabled(false)
                            FileLogger.log("home conn :  onDisconnecting")
                        }
                    }
                }

                // connecting
                1 -> handler.post {
                    listener?.apply {
                        if (isAdded) {
                            setDisconnectEnabled(false)
                            if (viewsReady) {
                                startSpinnerAnimation(retryDelay)
                            }
                            updateVpnIcons(false)
                        }
                    }
                }

                // connected
                2 -> handler.post {
                    listener?.apply {
                        if (isAdded) {
                            val text = mHomeActivity.resources.getString(R.string.main_btn_stop)
                            showVpnState(true, text)
                            updateVpnIcons(true)
                            updateVpnButton(isEnabled = false, isConnected = true)
                            setDisconnectEnabled(true)
                            // Marks this connection as user-started, so the later Link_Closed
                            // event reports the fragment's action instead of "auto".
                            connectRequested = true

                            val linkSuccessEvent = Bundle().apply {
                                putString("Action", action)
                                putString("User", LetsApplication.apiAgent?.rid)
                                putString("Device", LetsApplication.apiAgent?.gid)
                                putLong("Stamp", System.currentTimeMillis())
                                // Time is the connect duration in milliseconds: for example, a
                                // connectStartTime of 1000 and a connect at 4500 gives 3500.
                                putLong("Time", System.currentTimeMillis() - connectStartTime)
                                putString("Local", mHomeActivity.currentIp)
                            }
                            FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Link_Success", linkSuccessEvent)

                            val updateNewInstall = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("New_Install_App", false)
                            val updateFirstConn = mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("First_Conn_VPN_Success", false)
                            // Fires Link_Success_First only once: it needs New_Install_App set and
                            // First_Conn_VPN_Success unset, and it then sets
                            // First_Conn_VPN_Success so later connects skip it.
                            if (updateNewInstall && !updateFirstConn) {
                                val event = Bundle().apply {
                                    putString("User", LetsApplication.apiAgent?.rid)
                                    putString("Device", LetsApplication.apiAgent?.gid)
                                    putLong("Stamp", System.currentTimeMillis())
                                    if (AppConfig.lastUpdate != null) {
                                        // Time is milliseconds since AppConfig.lastUpdate and is
                                        // left out of the bundle when that value is null.
                                        putLong("Time", System.currentTimeMillis() - AppConfig.lastUpdate!!)
                                    }
                                }
                                FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Link_Success_First", event)
                                mHomeActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("First_Conn_VPN_Success", true).apply()
                            }
                        }
                    }
                }

                // disconnected
                4 -> handler.post {
                    listener?.apply {
                        if (isAdded) {
                            val text = mHomeActivity.resources.getString(R.string.main_btn_start)
                            showVpnState(false, text)
                            updateVpnIcons(false)
                            setDisconnectEnabled(true)
                            // Cancels the fragment's pendingRunnable on mainHandler, so a queued
                            // connecting-phase task does not run after the tunnel is down.
                            mainHandler.removeCallbacks(pendingRunnable)
                            updateVpnButton(isEnabled = false, isConnected = false)
                            updateVpnIcons(false)
                            setLoadingAnimation(false)
                            (findCachedViewById(R.id.tv_show_vpn_state) as TextView).visibility = View.VISIBLE
                            (findCachedViewById(R.id.tv_vpn_conn_count) as TextView).visibility = View.GONE
                            refreshSelectedLine()

                            val linkClosedEvent = Bundle().apply {
                                // "auto" marks a disconnect with no connected event seen since the
                                // last reset of connectRequested.
                                putString("Action", if (connectRequested) action else "auto")
                                putString("User", LetsApplication.apiAgent?.rid)
                                putString("Device", LetsApplication.apiAgent?.gid)
                                putString("Local", mHomeActivity.currentIp)
                                putLong("Stamp", System.currentTimeMillis())
                            }
                            FirebaseAnalytics.getInstance(mHomeActivity).logEvent("Link_Closed", linkClosedEvent)

                            // Clears the IP and the request flag after the close event, so the
                            // next connection starts without them.
                            mHomeActivity.currentIp = null
                            connectRequested = false
                        }
                    }
                }
                else -> Unit
            }
        }

        override fun trafficUpdated(upSpeed: Long, downSpeed: Long, upTotal: Long, downTotal: Long) {
            // Only the cumulative totals are stored; the per-second speeds are dropped.
            trafficDownload = downTotal
            trafficUpload = upTotal

            handler.post {
                listener?.isAdded
            }
        }

        override fun log(content: String?) {
            if (content == null) return
            FileLogger.enqueue("SocksLog:$content")
        }

        override fun saveNodeList(nodeList: String?) {
            // Null or empty node lists are ignored, so saveNodes always gets a non-empty string.
            if (!TextUtils.isEmpty(nodeList)) {
                this@BaseActivity.saveNodes(nodeList!!)
            }
        }

        override fun onDealFailed(status: String, params: String) {
            handler.post {
                try {
                    // Malformed params throw here and the whole failure is dropped silently, so
                    // handleDealFailure is not called.
                    val response = JSONObject(params)
                    val replyCode = response.optInt("errno")

                    handleDealFailure(status, replyCode, response)
                } catch (e: Exception) {
                    // no-op
                }
            }
        }

        override fun onDealSucceed(status: String, params: String) {
            handler.post {
                // Posted so that parseLocation, and any onRegionUnsupported or showUpgradePrompt
                // it triggers, run on the main thread.
                parseLocation(params)
            }
        }

        override fun startProxyResult(forceStart: Boolean, lastHandlerResult: Boolean, params: String, error: String?) {
            FileLogger.enqueue("---UpdateConfig: $forceStart Result: $lastHandlerResult LinkInfo: $params")
            // Only a forced start that succeeded carries link info worth parsing; unlike
            // onDealSucceed, parseLocation runs here directly on the binder thread.
            if (forceStart && lastHandlerResult) {
                parseLocation(params)
            }

            // A failed normal start with an error containing "Tun start failed" (case-insensitive)
            // is logged as Tip_Error_Reboot; a null error or any other text is only written to the
            // file log.
            if (!forceStart && !lastHandlerResult) {
                error ?: return
                if (error.contains("Tun start failed", true)) {
                    val event = Bundle().apply {
                        putString("User", LetsApplication.apiAgent?.rid)
                        putString("Device", LetsApplication.apiAgent?.gid)
                        putLong("Stamp", System.currentTimeMillis())
                    }
                    FirebaseAnalytics.getInstance(this@BaseActivity).logEvent("Tip_Error_Reboot", event)
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so
     * posted blocks run on the main thread.
     */
    val handler = Handler()

    //========================shared ==================================/
    val countryKey = "user_current_country"

    /**
     * Reads the "location", "remote" and "upgrade" objects of a service reply; any parse or
     * version-comparison exception is swallowed, so a bad reply changes nothing after the point
     * where it failed.
     */
    private fun parseLocation(params: String?) {
        try {
            val json = JSONObject(params)
            val location = json.optJSONObject("location") ?: return
            var currentCountry = location.optString("country")
            FileLogger.enqueue("current Country: $currentCountry")
            // The country check ignores case, so "DE" and "de" both pass; an empty or missing
            // country triggers onRegionUnsupported.
            if (!(currentCountry.equals("de", true) || currentCountry.equals("id", true))) {
                onRegionUnsupported()
            } else {
                currentIp = location.optString("ip")

                // The country is stored upper-cased under countryKey, for example "id" becomes
                // "ID".
                getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .edit().putString(countryKey, currentCountry.uppercase(Locale.getDefault())).apply()

                val remote = json.optJSONObject("remote")
                if (remote != null) {
                    val ip = remote.optString("ip")
                    // The remote IP is broadcast on RxBus as an EventKind.IP event; the upgrade
                    // check runs only when a "remote" object is also present.
                    RxBus.default.post(EventHolder(Pair(EventKind.IP, ip)))
                    val upgrade = json.optJSONObject("upgrade")
                    if (upgrade != null) {
                        val newVersion = upgrade.optString("version")
                        var version = ""
                        try {
                            // If the package lookup fails, version stays "", and isNewerVersion
                            // then throws on parsing it; parseLocation's catch swallows that, so
                            // no prompt is shown.
                            version = packageManager?.getPackageInfo(packageName, PackageManager.GET_META_DATA)?.versionName ?: ""
                        } catch (e: PackageManager.NameNotFoundException) {
                            // Ignore
                        }
                        if (isNewerVersion(newVersion, version)) {
                            showUpgradePrompt(false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // no op
        }
    }

    /**
     * Compares the first three dot-separated numeric parts in order: "2.3.10" against "2.3.9"
     * gives true at the third part, and equal versions give false. Fewer than three parts or a
     * non-numeric part throws instead of returning.
     */
    fun isNewerVersion(remoteVersion: String, localVersion: String): Boolean {
        val remoteParts = remoteVersion.split(".")
        val localParts = localVersion.split(".")
        // compare major, minor and patch in order; the first differing part decides
        for (index in 0..2) {
            val remote = remoteParts[index].toInt()
            val local = localParts[index].toInt()
            if (remote != local) return remote > local
        }
        return false
    }

    /**
     * Forces fontScale back to 1 on every lookup, so the system font-size setting does not scale
     * text in these screens.
     */
    override fun getResources(): Resources {
        // 禁用app内字体大小适配
        val res = super.getResources()
        if (res != null && res.configuration.fontScale != 1f) {
            val configuration: Configuration = res.configuration
            configuration.fontScale = 1f
            res.updateConfiguration(configuration, res.displayMetrics)
        }
        return res
    }

    /**
     * The upgrade view's loading hook shows the removed-device dialog rather than a spinner.
     */
    override fun showLoading() {
        showRemovedDialog()
    }

    fun openHome() {
        val intent = Intent(applicationContext, HomeActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and drops the activities above
        // it; this activity then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Reports whether any installed activity handles the alipays URL scheme; lookup errors count
     * as not installed.
     */
    fun isAlipayInstalled(): Boolean {
        val alipayUrl = "alipays://platformapi/startApp"
        val alipayIntent = Intent(Intent.ACTION_VIEW, Uri.parse(alipayUrl))
        return try {
            alipayIntent.resolveActivity(packageManager) != null
        } catch (e: Exception) {
            false
        }
    }
    //========================shared ==================================/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the user close the screen with a swipe from the left edge only.
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT)
        setContentView(layoutId)
        initViews()
        // A stored nonzero StartSericeConnTime is reported once, through reportServiceAlive and a
        // Service_Alive event, and then reset to 0 so it is not sent again.
        if (proxyService == null) {
            val sp = getSharedPreferences("Service_Alive_Time", Context.MODE_APPEND)
            val startSericeConnTime = sp.getLong("StartSericeConnTime", 0)
            if (startSericeConnTime != 0L) {
                reportServiceAlive()
                // report service alive
                val event = Bundle().apply {
                    putLong("Time", startSericeConnTime)
                }
                FirebaseAnalytics.getInstance(this).logEvent("Service_Alive", event)
                sp.edit().putLong("StartSericeConnTime", 0).apply()
            }

            val serviceIntent = Intent(this, ProxyService::class.java).apply {
                action = "start"
            }
            // BIND_AUTO_CREATE starts ProxyService if needed; the result arrives later in
            // onServiceConnected.
            bindService(serviceIntent, this, BIND_AUTO_CREATE)
        }

        val settingsFactory = app.account.service.SettingsManager.SettingsManagerFactory
        val settingsStoreFactory = app.account.storage.SettingsStore.Companion
        val settingsStore = settingsStoreFactory.getInstance()
        val upgradeChecker = UpgradeChecker.getInstance()
        val settingsManager = settingsFactory.create(settingsStore!!, upgradeChecker!!)
        val upgradeCheckAction = app.login.action.UpgradeCheckAction(settingsManager)
        val taskRunner = app.core.TaskRunner.getInstance()
        // The presenter is not stored here; basePresenter is set only when it calls apply(), and
        // refreshData does nothing until then.
        UpgradePresenterImpl(upgradeCheckAction, this, taskRunner)
    }

    fun refreshData() {
        // Does nothing until apply() has supplied a presenter.
        basePresenter?.checkUpgrade()
    }

    override fun onDestroy() {
        // Any exception during teardown is swallowed, including one from unbindService when no
        // binding is active.
        super.onDestroy()
        try {
            // Without a bound, live connection there is no callback to unregister, so it only
            // unbinds and clears the proxy.
            if (binder == null || proxyService == null || !serviceBound) {
                unbindService(this)
                proxyService = null
                return
            }
            proxyService!!.let {
                // Unregisters only when the remote process is alive, since a call on a dead binder
                // would throw.
                if (it.asBinder().isBinderAlive) {
                    proxyService!!.unregisterCallback(serviceCallback)
                }
                serviceBound = false
                unbindService(this)
                proxyService = null
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    fun showLoadingDialog() {
        // Skips showing while finishing, so no dialog is attached to a closing window, and while
        // one is already on screen, so dialogs do not stack.
        if (isFinishing) return
        if (loadingDialog?.isShowing == true) return
        loadingDialog = Dialog(this)
        loadingDialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (window != null) {
                // A transparent background with a 0.1 dim leaves only the loading layout visible
                // over a lightly darkened screen.
                window!!.setBackgroundDrawable(ColorDrawable(0))
                window!!.setDimAmount(.1f)

            }
            setContentView(R.layout.click_loading_layout)
            setCancelable(false)
            if (!this.isShowing) {
                show()
            }
        }
    }

    fun hideLoadingDialog() {
        // Dismisses but keeps the reference, so showLoadingDialog builds a new dialog next time.
        if (isFinishing) return
        loadingDialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
    }

    override fun onError(code: Int, message: String?) {
        FileLogger.enqueue("Base Upgrade Error: $code;$message")
    }

    /**
     * Stores the binder, then registers serviceCallback once and reads the current state when the
     * remote is alive; an exception here also skips onServiceReady.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        binder = service
        proxyService = IProxyService.Stub.asInterface(binder)
        try {
            // After a reconnect with serviceBound still true, the callback is already registered,
            // so it only reports readiness.
            if (serviceBound) {
                onServiceReady()
                return
            }
            proxyService?.registerCallback(serviceCallback)
            serviceBound = true
            if (proxyService == null) {
                onServiceReady()
                return
            }
            proxyService?.let {
                if (it.asBinder().isBinderAlive) {
                    // Syncs state at once so the UI matches a tunnel that was already up before
                    // the bind; 0 is used when the call returns nothing.
                    state = proxyService?.state ?: 0
                }
            }
            onServiceReady()
        } catch (e: Exception) {
            // no op
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // Ignores disconnects before a full connect or after the callback was dropped.
        if (binder == null || proxyService == null) return
        if (!serviceBound) return
        try {
            proxyService?.unregisterCallback(serviceCallback)
        } catch (e: DeadObjectException) {
            // A dead remote cannot unregister; clearing the proxy makes the later VPN calls return
            // early.
            proxyService = null
        } catch (e: TransactionTooLargeException) {
            FileLogger.enqueue("service exception ${e.message}")
        }
        // Reset even after a failure, so the next onServiceConnected registers the callback again.
        serviceBound = false
    }

    /**
     * Returns the live service state and updates LetsApplication.isConnected; with no service or a
     * failed call it returns 0 and reports disconnected.
     */
    fun refreshState(): Int {
        val host = proxyService ?: run {
            LetsApplication.instance!!.isConnected = false
            return 0
        }
        val currentState = try {
            host.state
        } catch (e: Exception) {
            FileLogger.enqueue("get current sdk state error: $e")
            0
        }
        LetsApplication.instance!!.isConnected = currentState == 2
        return currentState
    }

    fun showRemovedDialog() {
        if (isFinishing) return
        // Shows at most one removed-device dialog, and none once the remove_current_device
        // preference is true.
        if (removedDialog != null) return
        if (this@BaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .getBoolean("remove_current_device", false)
        ) return

        removedDialog = Dialog(this)
        removedDialog!!.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (window != null) {
                window!!.setBackgroundDrawable(ColorDrawable(0))
            }
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            setContentView(R.layout.custom_message_dialog)
            val title = findViewById<TextView>(R.id.title)
            val message = findViewById<TextView>(R.id.content)
            val leftButton = findViewById<TextView>(R.id.left_btn)
            val rightButton = findViewById<TextView>(R.id.right_btn)
            title.setText(R.string.dialog_title_safety_warning)
            message.setText(R.string.dialog_desc_by_removed)
            rightButton.setText(R.string.dialog_btn_close)
            leftButton.setText(R.string.dialog_btn_helpe_center)
            // Dismisses and nulls the dialog so it can be shown again, then opens the help link in
            // any app that can view it.
            leftButton.setOnClickListener {
                if (removedDialog!!.isShowing) {
                    removedDialog!!.dismiss()
                    removedDialog = null
                }
                val external = LetsApplication.instance?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("external_link", "") ?: ""
                val language = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    LocaleList.getDefault().get(0)
                } else {
                    Locale.getDefault()
                }
                // Each language branch builds the same URL: the string resource with the
                // "intercom.help" host text replaced by the stored external_link value, ignoring
                // case.
                val url = when (language.language) {
                    "zh" -> getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", external, true)
                    "ru" -> getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", external, true)
                    else -> getString(R.string.url_recover_my_letsvpn_account).replace("intercom.help", external, true)
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
            // Close also nulls removedDialog, which lets the guard at the top allow a later
            // dialog.
            rightButton.setOnClickListener {
                if (removedDialog!!.isShowing) {
                    removedDialog!!.dismiss()
                    removedDialog = null
                }
            }
            if (!this.isShowing) {
                show()
            }
        }
    }

    fun showApiDialog(info: DialogInfo) {
        // Only one API dialog per activity: later calls return while apiDialog is set.
        if (apiDialog != null) return
        val dialog = Dialog(this)
        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (window != null) {
                window!!.setBackgroundDrawable(ColorDrawable(0))
            }
            setContentView(R.layout.api_dialog_layout)
            setCancelable(false)
            val showImg = findViewById<ImageView>(R.id.api_dialog_img_show)
            val title = findViewById<TextView>(R.id.api_dialog_content)
            // Codes 1, 2 and 3 choose the image; any other code keeps the layout's default.
            when (info.code) {
                1 -> showImg.background = ContextCompat.getDrawable(applicationContext, R.drawable.smile)
                2 -> showImg.background = ContextCompat.getDrawable(applicationContext, R.drawable.sad)
                3 -> showImg.background = ContextCompat.getDrawable(applicationContext, R.drawable.sorry)
            }
            title.text = info.content
            val left = findViewById<LinearLayout>(R.id.left_space)
            val leftButton = findViewById<Button>(R.id.left_button)
            // One button hides the left area; otherwise it is shown.
            if (info.buttons.size == 1) {
                left.visibility = View.GONE
            } else {
                left.visibility = View.VISIBLE
            }
            // Button 0 fills the right button and button 1 the left; any further entries are
            // ignored, and an empty first label keeps the layout's default text.
            for (index in info.buttons.indices) {
                if (index == 0) {
                    val rightButton = findViewById<Button>(R.id.right_button)
                    if (!TextUtils.isEmpty(info.buttons[0].first)) {
                        rightButton.text = info.buttons[0].first
                    }
                    rightButton.setOnClickListener(LinkClickListener(index, this@BaseActivity, info.buttons, this))
                } else if (index == 1) {
                    leftButton.text = info.buttons[index].first
                    leftButton.setOnClickListener(
                        LinkClickListener(
                            index, this@BaseActivity, info.buttons, this))
                }
            }
            // Assigned before the show attempt, so even a dialog that fails to show, or is skipped
            // while finishing, blocks later calls.
            apiDialog = this
            if (this.isShowing) {
                return
            }
            try {
                if (isFinishing) return
                show()
            } catch (e: Exception) {
                FileLogger.enqueue("show apiDialog e: $e")
            }
        }
    }

    /**
     * Does nothing when no service is bound.
     */
    fun setLogLevel(level : Int){
        val host = proxyService ?: return
        host.setLogLevel(level)
    }

    /**
     * Returns true only when the start request reached the service; it returns false when already
     * connected and not forced, when no service is bound, or when the call throws.
     */
    fun startVpn(isSmart : Boolean , lineAll: LineBean , selectCountry:String, nodeLineVersion: String,forceStart:Boolean): Boolean {
        if (LetsApplication.instance!!.isConnected && !forceStart) {
            FileLogger.enqueue("start current vpn is connected")
            return false
        }
        // A missing service is logged as Tip_Error_RestarApp before refusing the start.
        proxyService ?: run{
            FileLogger.enqueue("mProxyService is null")
            val event = Bundle().apply {
                putString("User", LetsApplication.apiAgent?.rid)
                putString("Device", LetsApplication.apiAgent?.gid)
                putLong("Stamp", System.currentTimeMillis())
            }
            FirebaseAnalytics.getInstance(this@BaseActivity).logEvent("Tip_Error_RestarApp", event)
            return false
        }
        FileLogger.enqueue("start WS config")
        try {
            val data = lineAll.nodes
            //  start SDK
            val configJSON = JSONObject()
            for (line in data) {
                // exclude auto line
                if (line.first == "00") continue
                val iplist = JSONArray()
                for (element in line.second) {
                    iplist.put(element)
                }
                configJSON.put(line.first, iplist)
            }
            proxyService?.start(isSmart,configJSON.toString(), LetsApplication.apiAgent?.gid ,
                LetsApplication.apiAgent?.rid,"www.apple.com", "falcon",selectCountry, nodeLineVersion, forceStart)
            return true
        } catch (e: RemoteException) {
            FileLogger.enqueue("Proxy.start exception ${e.message}")
            return false
        } catch (jError: JSONException) {
            FileLogger.enqueue("JSONException ${jError.message}")
        }
        // A JSONException while building the config ends here and returns false.
        return false
    }

    fun stopVpn() {
        // Does nothing when no service is bound; a RemoteException from the stop call is ignored.
        val host = proxyService ?: return
        try {
            host.stop()
        } catch (e: RemoteException) {
            // ignore
        }
    }

    /**
     * Replaces any earlier fragment; the state callbacks update only the latest one.
     */
    fun setListener(listener: HomeFragment) {
        this.listener = listener
    }

    /**
     * A download result of -3 or -2 opens the URL in a viewer app instead, -1 shows the
     * download-ended toast, and any other value shows the download-started toast. A null url
     * throws before any of these.
     */
    fun downloadUpdate(accountInfo: AccountInfo) {
        val ret = ApkDownloader.getInstance().startDownload(
            this, accountInfo.url!!,
            "LetsVPN-${accountInfo.version}", accountInfo.fileName ?: "", "LetsVPN")
        FileLogger.enqueue("downLoading... state: $ret url: ${accountInfo.url}")
        if (ret == -3L
            || ret == -2L
        ) {
            // 主动跳转系统的浏览器，下载apk安装包
            if (!TextUtils.isEmpty(accountInfo.url)) {
                val downloadUrl = Uri.parse(accountInfo.url)
                val intent = Intent(Intent.ACTION_VIEW, downloadUrl)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
        } else if (ret == -1L) {
            Toast.makeText(
                this,
                resources.getString(R.string.toast_download_end),
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            Toast.makeText(
                this,
                resources.getString(R.string.toast_download_start),
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    /**
     * A null message does nothing; a null showTime gives a duration of 0.
     */
    fun showSnackbar(rootView: View, message: String?, showTime: Int?, cancelable: Boolean) {
        if (message == null) return
        val duration = showTime ?: 0
        val mSnackbar = TopSnackbar.make(rootView, message, duration)
        val layout = mSnackbar.view
        // Reads the status-bar height from the platform's internal dimen by reflection; on any
        // failure it uses the top of the visible window frame.
        val statusBarHeight = try {
            val c = Class.forName("com.android.internal.R\$dimen")
            val obj = c.newInstance()
            val field = c.getField("status_bar_height")
            val x = field[obj].toString().toInt()
            LetsApplication.instance!!.resources.getDimensionPixelOffset(x)
        } catch (e: Exception) {
            // 在计算状态栏话高度时，如果出错，直接使用默认的statusBarHeight
            val frame = Rect()
            window.decorView.getWindowVisibleDisplayFrame(frame)
            frame.top
        }
        val lp = layout.getChildAt(0).layoutParams as FrameLayout.LayoutParams
        // Adds the status-bar height to the top margin and half of it to the bottom, for example
        // 72 px gives +72 top and +36 bottom.
        lp.setMargins(
            lp.leftMargin,
            lp.topMargin + statusBarHeight,
            lp.rightMargin,
            lp.bottomMargin + statusBarHeight / 2
        )
        layout.getChildAt(0).layoutParams = lp
        val messageText = layout.findViewById<TextView>(R.id.snackbar_text)
        // No ellipsis and up to 10 lines, so long messages wrap instead of being cut.
        messageText.ellipsize = null
        messageText.maxLines = 10

        // A cancelable snackbar gets the cancel_black icon as a dismiss button; if the drawable
        // cannot be loaded, the action button is hidden.
        if (cancelable) {
            val drawable = ContextCompat.getDrawable(this, R.drawable.cancel_black)
            val snackbarLayout = mSnackbar.view.getChildAt(0) as SnackbarContentLayout
            val actionButton = snackbarLayout.actionView
            if (drawable != null) {
                actionButton.visibility = View.VISIBLE
                actionButton.setImageDrawable(drawable)
                actionButton.setOnClickListener { mSnackbar.dismiss() }
            } else {
                actionButton.visibility = View.GONE
                actionButton.setOnClickListener(null)
            }
        }
        mSnackbar.show()
    }

    /**
     * A null presenter is ignored and the earlier one is kept.
     */
    override fun apply(presenter: UpgradePresenter?) {
        presenter?.let { basePresenter = it }
    }

    /**
     * Builds a new non-cancelable upgrade dialog on each call: "later" only dismisses it, and
     * "update" dismisses it and starts downloadUpdate.
     */
    override fun showInfo(accountInfo: AccountInfo) {
        val dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (window != null) {
                window!!.setBackgroundDrawable(ColorDrawable(0))
            }
            setContentView(R.layout.custom_message_dialog)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            val title = findViewById<TextView>(R.id.title)
            val message = findViewById<TextView>(R.id.content)
            val leftButton = findViewById<TextView>(R.id.left_btn)
            val rightButton = findViewById<TextView>(R.id.right_btn)
            title.text = accountInfo.title
            message.text = accountInfo.message
            leftButton.text = resources.getString(R.string.dialog_btn_update_later)
            rightButton.text = resources.getString(R.string.dialog_btn_update)
            leftButton.setOnClickListener {
                dismiss()
            }
            rightButton.setOnClickListener {
                dismiss()
                downloadUpdate(accountInfo)
            }
            if (!this.isShowing) {
                show()
            }
        }
    }

    /**
     * Sends presenter dialog data through showApiDialog, so it keeps the one-dialog-per-activity
     * guard.
     */
    override fun showDialog(apiData: DialogInfo) {
        showApiDialog(apiData)
    }
}
