/*
 * Drives the account screen that lists the devices bound to a user: it shows the account name,
 * level and remaining time, lets the user reveal or change the password, and removes devices or
 * signs out. initData wires the toolbar, click listeners and a two-column grid whose backing list
 * this fragment owns. onResume starts the presenter, asks it for the device list, consumes the
 * one-shot login and register flags and then handles any deep link. The presenter answers through
 * the DeviceManagerView callbacks such as showDeviceList, showUserInfo, showErrorMessage and
 * hideLoading, and those callbacks stop the pull-to-refresh spinner. One private
 * shared-preferences file carries the login state and the remove-current-device mark across these
 * paths.
 */
package app.device.manager.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import app.account.login.DismissDialogListener
import app.config.AppConfig
import app.device.DeviceInfo
import app.nodeline.view.BaseFragment
import common.util.ViewUtils
import io.intercom.android.sdk.Intercom
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_device_manager.*
import world.letsgo.booster.android.account.UserLoginActivity
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.devicemanager.DeviceManagerActivity
import world.prima.vpn.android.pro.R

/**
 * Acts as the view for DeviceManagerPresenter and also receives view clicks, device actions from
 * the adapter and swipe-to-refresh events.
 */
class DeviceManagerFragment : BaseFragment(),
        DeviceManagerView,
        View.OnClickListener,
        DeviceListAdapter.DeviceActionListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set only through apply. Every presenter call below casts it to DeviceManagerPresenterImpl,
     * so any other implementation would throw ClassCastException at those casts.
     */
    var presenter: DeviceManagerPresenter? = null

    /**
     * Host activity, cached in initData and re-read in onResume and the dialog builders when null.
     * Most methods dereference it with !!, so they assume the fragment sits inside
     * DeviceManagerActivity.
     */
    private var activity: DeviceManagerActivity? = null
    val mDeviceManagerActivity get() = activity
    /**
     * Holds the update-password dialog so that onDestroyView can dismiss it; the other dialogs are
     * locals and are not tracked here.
     */
    var dialog: Dialog? = null
    private var adapter: DeviceListAdapter? = null
    /**
     * Backing list handed to the adapter in initData. showDeviceList clears and refills this same
     * instance instead of assigning a new one.
     */
    private var devices: MutableList<DeviceInfo>? = null

    private var accountName: String? = null
    private var accountLevel: Int? = null
    /**
     * Number of listed devices with a known system. showDeviceList recomputes it, and
     * showDeviceInfoDialog reads it to decide whether signing out of the current device is
     * allowed.
     */
    private var validDeviceCount: Int = 0

    override val layoutId: Int = R.layout.fragment_device_manager

    /**
     * Dismisses the tracked dialog first, so the update-password dialog is not left showing after
     * the fragment's views are torn down.
     */
    override fun onDestroyView() {
        dialog?.dismiss()
        super.onDestroyView()
    }

    override fun apply(startable: DeviceManagerPresenter?) {
        presenter = startable
    }

    override fun releaseResources() {
    }

    override fun initView(view: View) {

    }

    /**
     * One-time setup. The safe cast yields null outside DeviceManagerActivity, and the !! uses
     * that follow would then throw.
     */
    override fun initData(view: View) {
        activity = this.getActivity() as? DeviceManagerActivity

        // Lets the layout draw under the status bar. The translucent-status flag exists only from
        // KitKat on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window: Window = activity!!.window
            val attributes: WindowManager.LayoutParams = window.attributes
            attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }

        activity!!.setSupportActionBar(device_list_toolbar)
        val actionBar = activity!!.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setElevation(ViewUtils.dpToPx(4f, activity))
        }
        device_list_toolbar.setNavigationOnClickListener {
            activity!!.finish()
        }

        im_pw_show_hide_icon.setOnClickListener(this)
        im_update_password_icon.setOnClickListener(this)

        //get intent data
        val intent = activity!!.intent ?: null
        // AccountLevel falls back to AppConfig.ZERO when the extra is absent. So whenever an
        // intent exists, accountLevel is non-null and the level views are set, showing the ZERO
        // state by default.
        intent?.let {
            accountName = intent.getStringExtra("AccountName")
            accountLevel = intent.getIntExtra("AccountLevel", AppConfig.ZERO)
        }

        if (!TextUtils.isEmpty(accountName)) {
            tv_user_name.text = accountName
        }
        accountLevel?.let { updateUserLevel(it) }

        ViewUtils.decorateView(activity, im_pw_show_hide_icon)

        ly_user_level.setOnClickListener(this)
        ly_user_left_time.setOnClickListener(this)

        // device list
        devices = ArrayList()
        adapter = DeviceListAdapter(activity!!, devices!!)
        val divider = GridItemDecoration(activity!!)

        val deviceList = recycler_view_device_list
        deviceList?.let {
            it.setHasFixedSize(true)
            it.itemAnimator = DefaultItemAnimator()
            it.addItemDecoration(divider)
            it.layoutManager = GridLayoutManager(activity, 2)
            it.adapter = adapter
        }

        // Device actions from the grid come back to this fragment through DeviceActionListener.
        adapter!!.listener = this

        val refreshLayout = refresh_device_list
        refreshLayout.setOnRefreshListener(this)

        // The spinner starts visible and stays on until a presenter callback (device list, user
        // info, error or hideLoading) turns it off.
        refresh_device_list.isRefreshing = true
        tv_more_platform.setOnClickListener(this)
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    override fun onRefresh() {
        // A swipe does nothing unless there is both a presenter and a known account name. With
        // both, it reloads with true as the first argument, where onResume passes false.
        if (presenter != null && !TextUtils.isEmpty(accountName)) {
            refresh_device_list.isRefreshing = true
            accountName?.let {
                (presenter as DeviceManagerPresenterImpl).loadDeviceList(true, it)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        if (activity == null) {
            activity = this.getActivity() as? DeviceManagerActivity
        }
        // start runs on every resume. A device-list load follows for the intent's account name or,
        // failing that, the name stored under user_login_account_name; if neither is set, no load
        // is requested.
        if (presenter != null)
            presenter!!.start()

        if (presenter != null) {
            var userName: String? = ""
            if (!TextUtils.isEmpty(accountName)) {
                userName = accountName!!
            } else {
                val share = activity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                userName = share.getString("user_login_account_name", "")
            }

            if (!TextUtils.isEmpty(userName)) {
                (presenter as DeviceManagerPresenterImpl?)?.loadDeviceList(false, userName!!)
            }
        }

        // AppConfig.loginSucceeded is a one-shot flag, cleared after the toast so the message
        // shows only once. user_login_success is written before handleIntent runs below, and apply
        // updates the in-memory preferences at once, so the gate there sees the new login instead
        // of sending the user back to the login screen.
        if (AppConfig.loginSucceeded) {
            val share = activity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            share.edit().putBoolean("remove_current_device", false).apply()

            showToast(activity!!.getString(R.string.toast_login_success_tip), 3000)
            AppConfig.loginSucceeded = false
            share.edit().putBoolean("user_login_success", true).apply()
        }

        // Same one-shot handling after registration, except that it opens the registration confirm
        // dialog instead of a toast.
        if (AppConfig.registerSucceeded) {
            val share = activity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            share.edit().putBoolean("remove_current_device", false).apply()

            showConfirmDialog(true, null)
            AppConfig.registerSucceeded = false
            share.edit().putBoolean("user_login_success", true).apply()
        }

        // Deep-link handling runs last on every resume. handleIntent clears the intent's data, so
        // a link is acted on only once.
        activity?.let {
            handleIntent(it.intent)
        }

    }

    /**
     * Does nothing when detached. Otherwise it hides the activity's loading dialog, stops the
     * spinner and then calls the activity's showRemovedDialog.
     */
    override fun hideLoading() {
        if (!isAdded) {
            return
        }

        if (activity != null) {
            activity!!.hideLoadingDialog()
        }

        if (refresh_device_list != null) {
            if (refresh_device_list.isRefreshing) {
                refresh_device_list.isRefreshing = false
            }
        }

        activity!!.showRemovedDialog()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The label doubles as state. If it does not read the hide text, the tap only switches
            // the icon and label to the hidden state. If it already does, the password is
            // requested from the presenter under a loading dialog, using the name currently shown
            // on screen.
            R.id.im_pw_show_hide_icon -> {
                val pwStateStr = tv_password_show.text
                if (pwStateStr != activity!!.getString(R.string.dm_tv_hide_password)) {
                    im_pw_show_hide_icon.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_visibility_off_password))
                    tv_password_show.text = activity!!.getString(R.string.dm_tv_hide_password)
                } else if (presenter != null) {
                    activity!!.showLoadingDialog()
                    val userName = tv_user_name.text.toString()
                    (presenter as DeviceManagerPresenterImpl?)?.showPassword(userName)
                }
            }

            // Forces the hidden state first, then opens a full-screen update-password dialog that
            // back presses and outside taps cannot dismiss.
            R.id.im_update_password_icon -> {
                val pwStateStr = tv_password_show.text
                if (pwStateStr != activity!!.getString(R.string.dm_tv_hide_password)) {
                    im_pw_show_hide_icon.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_visibility_off_password))
                    tv_password_show.text = activity!!.getString(R.string.dm_tv_hide_password)
                }

                if (!isAdded) {
                    return
                }

                if (activity == null) {
                    return
                }

                // Replacing the field drops the reference to any earlier dialog, so onDestroyView
                // dismisses only the latest one.
                dialog = Dialog(activity!!)
                dialog?.let {
                    it.setContentView(R.layout.update_password_layout)
                    if (it.window != null) {
                        it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        it.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                        it.window!!.decorView.setPadding(0, 0, 0, 0)
                    }
                    it.setCanceledOnTouchOutside(false)
                    it.setCancelable(false)

                    // set dialog UI
                    val btnBack = it.findViewById<ImageView>(R.id.im_update_password_back)
                    ViewUtils.decorateView(activity, btnBack)

                    btnBack.setOnClickListener(DismissDialogListener(it))

                    val btnSure = it.findViewById<Button>(R.id.btn_update_password_sure)
                    val editText = it.findViewById<AppCompatEditText>(R.id.input_new_password)
                    val hintTextView = it.findViewById<TextInputLayout>(R.id.til_update_password)

                    // Focus, text-change and submit handling go to helper listeners that receive
                    // this fragment along with the views they act on.
                    editText.setOnFocusChangeListener(HintFocusListener(this, hintTextView))

                    editText.addTextChangedListener(PasswordInputWatcher(this, btnSure))
                    btnSure.setOnClickListener(PasswordUpdateClickListener(this, editText))

                    // google analytics
                    val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
                    firebase.setCurrentScreen(activity!!, "UserUpdatePasswordPage", null)

                    it.show()
                }
            }

            R.id.tv_more_platform -> openHelpLink()

        }
    }

    /**
     * Stores the level, then sets the icon, label and text color for AppConfig.ZERO, 2 and 3. Any
     * other value updates the field but leaves the views unchanged.
     */
    fun updateUserLevel(level: Int) {
        accountLevel = level
        if (level == AppConfig.ZERO) {
            im_level_icon.background = ContextCompat.getDrawable(activity!!, R.drawable.dq)
            tv_user_level?.let {
                it.text = activity!!.getString(R.string.user_lvl_expired)
                it.setTextColor(ContextCompat.getColor(activity!!, R.color.error_tip))
            }
        } else if (level == 2) {
            im_level_icon.background = ContextCompat.getDrawable(activity!!, R.drawable.qt)
            tv_user_level?.let {
                it.text = activity!!.getString(R.string.user_lvl_standard)
                it.setTextColor(ContextCompat.getColor(activity!!, R.color.dialog_leftbtn_color))
            }
        } else if (level == 3) {
            im_level_icon.background = ContextCompat.getDrawable(activity!!, R.drawable.bj)
            tv_user_level?.let {
                it.text = activity!!.getString(R.string.user_lvl_platinum)
                it.setTextColor(ContextCompat.getColor(activity!!, R.color.dialog_leftbtn_color))
            }
        }
    }

    /**
     * Stops both loading indicators and shows the message as a snackbar with the default duration;
     * a null or empty message shows nothing.
     */
    override fun showErrorMessage(code: Int, message: String?) {
        if (!isAdded) {
            return
        }

        if (activity != null) {
            activity!!.hideLoadingDialog()
        }

        // SwipeRefreshLayout
        if (refresh_device_list != null) {
            if (refresh_device_list.isRefreshing) {
                refresh_device_list.isRefreshing = false
            }
        }

        showToast(message, null)
    }

    override fun showUserInfo(level: Int, accountName: String, leftTime: Long) {
        if (!isAdded) {
            return
        }

        if (activity == null) {
            return
        }

        // SwipeRefreshLayout
        if (refresh_device_list != null) {
            if (refresh_device_list.isRefreshing) {
                refresh_device_list.isRefreshing = false
            }
        }

        updateUserLevel(level)

        // left time is shown in minutes, hours or days, rounded up
        var unit = resources.getString(R.string.time_unit_min)
        if (leftTime > 0L) {
            // leftTime is taken as milliseconds, and only whole seconds are kept before dividing.
            // For example, 90,000,000 gives 1500 minutes; that is over 59, so it becomes 25 hours,
            // and that is over 23, so 25 / 24 rounded up gives 2 days. 30,500 gives 30 seconds,
            // which rounds up to 1 minute. Any value from 1 to 999 gives 0 minutes but keeps the
            // normal color.
            var leftValue = Math.ceil((leftTime / 1000).toDouble() / 60.0).toInt()
            if (leftValue > 59) {
                val hours = leftValue.toDouble() / 60.0
                if (Math.ceil(hours) >= 1.0) {
                    leftValue = Math.ceil(hours).toInt()
                    unit = resources.getString(R.string.time_unit_hour)
                    if (leftValue > 23) {
                        val days = leftValue.toDouble() / 24.0
                        if (Math.ceil(days) >= 1.0) {
                            leftValue = Math.ceil(days).toInt()
                            unit = resources.getString(R.string.time_unit_day)
                        }
                    }
                }
            }
            val leftText = "$leftValue $unit"
            tv_user_left_time?.let {
                it.text = leftText
                it.setTextColor(ContextCompat.getColor(activity!!, R.color.dialog_leftbtn_color))
            }
        } else {
            // A zero or negative time shows 0 in the error color.
            val leftText = "0 $unit"
            tv_user_left_time?.let {
                it.text = leftText
                it.setTextColor(ContextCompat.getColor(activity!!, R.color.error_tip))
            }
        }

        // An empty name from the presenter keeps the name already stored and shown.
        if (!TextUtils.isEmpty(accountName)) {
            this.accountName = accountName
            tv_user_name?.text = accountName
        }
    }

    /**
     * A removable device gets a remove button that asks the presenter to remove with false.
     * Otherwise the button signs out: while more than one valid device is listed it is greyed out
     * and only shows a toast, and with one or none it opens the exit-account confirm dialog. In
     * every case the info dialog closes after the tap.
     */
    override fun showDeviceInfoDialog(removable: Boolean, deviceName: String?, deviceId: String?, system: String?) {
        if (!isAdded) {
            return
        }

        if (activity == null) {
            // Unlike initData, this is a hard cast and throws if the host is not
            // DeviceManagerActivity.
            activity = (this.getActivity() as DeviceManagerActivity)
        }

        val deviceInfoDialog = Dialog(activity!!)
        deviceInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (deviceInfoDialog.window != null)
            deviceInfoDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deviceInfoDialog.setCancelable(false)
        deviceInfoDialog.setCanceledOnTouchOutside(false)
        deviceInfoDialog.setContentView(R.layout.binding_device_info_layout)
        val deviceNameView = deviceInfoDialog.findViewById<TextView>(R.id.tv_device_name)
        val gidView = deviceInfoDialog.findViewById<TextView>(R.id.tv_device_gid)
        val osView = deviceInfoDialog.findViewById<TextView>(R.id.tv_system_type)
        val btnRemove = deviceInfoDialog.findViewById<TextView>(R.id.tv_device_option)
        val btnClose = deviceInfoDialog.findViewById<TextView>(R.id.tv_close_dialog)

        deviceNameView.text = deviceName
        gidView.text = deviceId
        osView.text = system

        if (removable) {
            btnRemove.text = activity!!.getString(R.string.dialog_btn_remove_device)
        } else {
            if (validDeviceCount > 1)
                btnRemove.setTextColor(ContextCompat.getColor(activity!!, R.color.channel_not_use))
            else
                btnRemove.setTextColor(ContextCompat.getColor(activity!!, R.color.dialog_leftbtn_color))

            btnRemove.text = activity!!.getString(R.string.dialog_btn_exit_account)
        }

        btnRemove.setOnClickListener {
            if (removable) {
                if (presenter != null) {
                    activity!!.showLoadingDialog()
                    // The account comes from the on-screen name, so it follows the last value set
                    // by initData or showUserInfo. deviceId is asserted non-null on the next line,
                    // so a removable device must carry an id.
                    val userName = tv_user_name.text.toString()
                    (presenter as DeviceManagerPresenterImpl).removeDevice(false, userName, deviceId!!)
                }
            } else {
                if (validDeviceCount > 1) {
                    showToast(activity!!.getString(R.string.toast_cannot_remove_device), null)
                } else {
                    showConfirmDialog(false, deviceId)
                }
            }

            if (deviceInfoDialog.isShowing) {
                deviceInfoDialog.dismiss()
            }
        }

        btnClose.setOnClickListener {
            if (deviceInfoDialog.isShowing) {
                deviceInfoDialog.dismiss()
            }
        }

        deviceInfoDialog.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * Ignored when detached or when no host is known; otherwise it stops the spinner and rebuilds
     * the grid contents.
     */
    override fun showDeviceList(deviceList: List<DeviceInfo>) {
        if (!isAdded) {
            return
        }

        if (activity == null) {
            return
        }

        // SwipeRefreshLayout
        if (refresh_device_list != null) {
            if (refresh_device_list.isRefreshing) {
                refresh_device_list.isRefreshing = false
            }
        }

        if (devices != null) {
            devices!!.clear()
            val newList = ArrayList<DeviceInfo>()
            validDeviceCount = 0
            // put current device at the top of the list
            for (i in deviceList.indices) {
                val deviceInfo = deviceList[i]
                // The match against the app's gid ignores case. If several entries match, the last
                // one processed ends up first. Example: [A, B, C] with B current becomes [B, A,
                // C].
                if (deviceList[i].deviceId.equals(LetsApplication.apiAgent?.gid, true)) {
                    newList.add(0, deviceInfo)
                } else {
                    newList.add(deviceList[i])
                }

                // get valid device counts
                val system = deviceInfo.system.toString()
                if (!TextUtils.isEmpty(system) && !system.equals("Unknow", true)) {
                    validDeviceCount++
                }
            }

            devices!!.addAll(newList)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Builds a one-off dialog with no title that cannot be cancelled by back or outside taps. With
     * withHelp, the left button opens the help link and the right one reads close; otherwise only
     * the right button shows, with the dialog_btn_got text. Both buttons close the dialog.
     */
    fun showMessageDialog(withHelp: Boolean, title: String?, content: String?) {
        if (!isAdded) {
            return
        }

        if (activity == null) {
            activity = (this.getActivity() as DeviceManagerActivity)
        }

        val messageDialog = Dialog(activity!!)
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (messageDialog.window != null)
            messageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        messageDialog.setCancelable(false)
        messageDialog.setCanceledOnTouchOutside(false)
        messageDialog.setContentView(R.layout.custom_message_dialog)

        val titleView = messageDialog.findViewById<TextView>(com.stripe.android.R.id.title)
        val contentView = messageDialog.findViewById<TextView>(com.stripe.android.R.id.content)
        val btnHelp = messageDialog.findViewById<TextView>(R.id.left_btn)
        val btnClose = messageDialog.findViewById<TextView>(R.id.right_btn)
        titleView.text = title
        contentView.text = content

        if (withHelp) {
            btnHelp.visibility = View.VISIBLE
            btnHelp.text = activity!!.getString(R.string.dialog_btn_helpe_center)
        } else {
            btnHelp.visibility = View.GONE
        }

        if (withHelp) {
            btnClose.text = activity!!.getString(R.string.dialog_btn_close)
        } else {
            btnClose.text = activity!!.getString(R.string.dialog_btn_got)
        }

        btnClose.setOnClickListener {
            if (messageDialog.isShowing) {
                messageDialog.dismiss()
            }
        }

        btnHelp.setOnClickListener {
            openHelpLink()

            if (messageDialog.isShowing) {
                messageDialog.dismiss()
            }
        }

        messageDialog.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * Covers two cases. After registration it offers the help center or close. Otherwise it
     * confirms signing out of the current device, and that exit action needs removeDeviceId.
     */
    fun showConfirmDialog(isRegister: Boolean, removeDeviceId: String?) {
        if (!isAdded) {
            return
        }

        if (activity == null) {
            activity = (this.getActivity() as DeviceManagerActivity)
        }

        val confirmDialog = Dialog(activity!!)
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (confirmDialog.window != null)
            confirmDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        confirmDialog.setCanceledOnTouchOutside(false)
        confirmDialog.setCancelable(false)
        confirmDialog.setContentView(R.layout.custom_message_dialog)

        val titleView = confirmDialog.findViewById<TextView>(com.stripe.android.R.id.title)
        val contentView = confirmDialog.findViewById<TextView>(com.stripe.android.R.id.content)
        val leftBtn = confirmDialog.findViewById<TextView>(R.id.left_btn)
        val rightBtn = confirmDialog.findViewById<TextView>(R.id.right_btn)

        if (isRegister) {
            titleView.text = activity!!.getString(R.string.dialog_title_register)
            contentView.text = activity!!.getString(R.string.dialog_dest_register)

            leftBtn.text = activity!!.getString(R.string.dialog_btn_helpe_center)
            rightBtn.text = activity!!.getString(R.string.dialog_btn_close)

            leftBtn.setOnClickListener {
                openHelpLink()

                if (confirmDialog.isShowing) {
                    confirmDialog.dismiss()
                }

            }

            rightBtn.setOnClickListener {
                if (confirmDialog.isShowing) {
                    confirmDialog.dismiss()
                }

            }

        } else {
            titleView.text = activity!!.getString(R.string.dialog_title_exit_account)
            contentView.text = activity!!.getString(R.string.dialog_dest_exit_account)
            leftBtn.text = activity!!.getString(R.string.dialog_btn_still_exit_account)
            rightBtn.text = activity!!.getString(R.string.dialog_btn_cancel)

            // The exit goes ahead only with a presenter and a non-empty id. It marks
            // remove_current_device true before asking the presenter to remove with true; onResume
            // resets that mark to false after a new login or registration.
            leftBtn.setOnClickListener {
                if (presenter != null && !TextUtils.isEmpty(removeDeviceId)) {
                    activity!!.showLoadingDialog()
                    val share = activity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    share.edit().putBoolean("remove_current_device", true).apply()

                    val userName = tv_user_name.text.toString()
                    removeDeviceId?.let {
                        (presenter as DeviceManagerPresenterImpl).removeDevice(true, userName, it)
                    }

                }

                if (confirmDialog.isShowing) {
                    confirmDialog.dismiss()
                }
            }

            rightBtn.setOnClickListener {
                if (confirmDialog.isShowing) {
                    confirmDialog.dismiss()
                }
            }

        }

        confirmDialog.let {
            if (!it.isShowing) {
                it.show()
            }
        }

    }

    /**
     * Builds the help URL from url_how_download by replacing every occurrence of intercom.help, in
     * any case, with the external_link saved in preferences, or with nothing when none is saved.
     * The locale comes from the first entry of LocaleList on N and later, and from
     * Locale.getDefault before that.
     */
    private fun openHelpLink() {
        if (!isAdded) {
            return
        }
        if (activity == null)
            return
        var locale: Locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0)
        } else {
            locale = Locale.getDefault()
        }
        val language = locale.language

        val externalLink = LetsApplication.instance?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("external_link", "")

        val helpUrl = when {
            language.equals("", true) -> activity!!.getString(R.string.url_how_download).replace("intercom.help", externalLink
                    ?: "", true)
            language.equals("", true) -> activity!!.getString(R.string.url_how_download).replace("intercom.help", externalLink
                    ?: "", true)
            else -> activity!!.getString(R.string.url_how_download).replace("intercom.help", externalLink
                    ?: "", true)
        }

        val intentCompat = Intent(Intent.ACTION_VIEW,Uri.parse(helpUrl))

        // Starts the viewer only when some app resolves ACTION_VIEW for the URL, which avoids
        // ActivityNotFoundException when no handler exists.
        if (intentCompat.resolveActivity(activity!!.packageManager) != null) {
            activity!!.startActivity(intentCompat)
        }

    }

    /**
     * Shows the message as a snackbar on the fragment root. A null duration means 2300. A null or
     * empty message, or a missing activity, shows nothing.
     */
    fun showToast(message: String?, duration: Int?) {
        if (!TextUtils.isEmpty(message)) {
            if (activity != null) {
                val rootView = device_manager_frag_root
                activity!!.showSnackbar(rootView, message!!, duration
                        ?: 2300, false)
            }
        }
    }

    /**
     * Acts as a login gate first: without user_login_success it opens UserLoginActivity, finishes
     * the host and ignores the intent. Otherwise it reads the deep link's query. upgrade=true
     * refreshes the activity data, open=true opens the Intercom message composer, and a jump value
     * starting with http in any case is opened if an app can view it. The intent's data is then
     * set to null.
     */
    fun handleIntent(intent: Intent?) {
        // Dereferences activity with !!, so it must only be called once the host is known;
        // onResume calls it inside a let on the activity.
        val loginStorage = activity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
        val loginSuccess = loginStorage.getBoolean("user_login_success", false)
        if (!loginSuccess) {
            startActivity(Intent(activity, UserLoginActivity::class.java))
            if (activity != null) activity!!.finish()
            return
        }

        intent?.let {
            val data = it.data
            data?.let { deepLink ->
                val jumptoLink = deepLink.getQueryParameter("jump")
                val upgradeEnabled: Boolean = deepLink.getBooleanQueryParameter("upgrade", false)
                if (upgradeEnabled) {
                    if (activity != null) activity!!.refreshData()
                }

                val openEnabled: Boolean = deepLink.getBooleanQueryParameter("open", false)
                if (openEnabled) {
                    Intercom.client().displayMessageComposer()
                }

                if (!TextUtils.isEmpty(jumptoLink) && jumptoLink!!.startsWith("http", true)) {
                    val intentCompat = Intent(Intent.ACTION_VIEW, Uri.parse(jumptoLink))

                    if (intentCompat.resolveActivity(activity!!.packageManager) != null) {
                        activity!!.startActivity(intentCompat)
                    }
                }

                // clear
                it.data = null
            }
        }
    }

}
