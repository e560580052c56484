/*
 * Shows the line list in a pull-to-refresh view and lets the user switch between two modes stored
 * under the is_smart_stream preference. initData wires the adapter to the shared lines list and
 * posts the first getLines request. Later swipes request again, with refresh set only when the
 * activity state is 2. LinesCallback, finishRefresh and showError bring results and failures back
 * here, and each checks isAdded first because they run after async work. Taps on either mode label
 * only move the switch, and onCheckedChanged does the saving, the repainting and, in state 2, the
 * reconnect.
 */
package app.line.select

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.nodeline.view.BaseFragment
import common.util.ViewUtils
import app.lineselect.model.LineBean
import app.lineselect.usecase.GetLinesUseCase
import io.intercom.android.sdk.Intercom
import kotlinx.android.synthetic.main.select_line_fl.*
import world.letsgo.booster.android.line.SelectLineActivity
import world.prima.vpn.android.pro.R

class SelectLineFragment : BaseFragment(), LineSelectView,
    SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    lateinit var mPresenter: LineSelectPresenter

    /**
     * Set in initView, and set again from activity in showError, loadSelectedArea and updateModeUi
     * when it is null. Many methods use it with !!, so they rely on initView having run.
     */
    var mActivity: SelectLineActivity? = null
    lateinit var mAdapter: LineListAdapter
    var remainingDays: Int = 0
    /**
     * Shared by reference with mAdapter. LinesCallback clears and refills it in place, so
     * notifyDataSetChanged is enough to show a new list.
     */
    val lines = mutableListOf<Pair<String, List<String>>>()

    /**
     * Called from every callback's onStart: hides the loading dialog and stops the
     * pull-to-refresh spinner.
     */
    override fun finishRefresh() {
        if (!isAdded) {
            return
        }
        if (mActivity != null) {
            mActivity!!.hideLoadingDialog()
        }
        if (select_line_refresh != null && select_line_refresh.isRefreshing) {
            select_line_refresh.isRefreshing = false
        }
        mActivity!!.showRemovedDialog()
    }

    /**
     * Stops the spinner, then hides the loading dialog. If no activity can be found, it returns
     * before any snackbar is shown. A non-empty msg is shown as given; otherwise errCode is
     * formatted into toast_error_api.
     */
    override fun showError(errCode: Int, msg: String?) {
        if (!isAdded) {
            return
        }
        if (select_line_refresh != null && select_line_refresh.isRefreshing) {
            select_line_refresh.isRefreshing = false
        }
        if (mActivity == null) {
            mActivity = activity as SelectLineActivity
        }
        mActivity?.hideLoadingDialog() ?: return

        // 304 is not reported to the user
        when (errCode) {
            304 -> {
                return
            }
            else -> {}
        }
        if (!TextUtils.isEmpty(msg)) {
            mActivity!!.showSnackbar(select_line_root_view, msg!!, null, false)
        } else {
            mActivity!!.showSnackbar(select_line_root_view, String.format(resources.getString(R.string.toast_error_api), errCode), null, false)
        }
    }

    /**
     * Switches the running tunnel to the chosen line in the stored mode (forceStart passes the
     * config to the engine as an update).
     */
    override fun connectTo(country: String, lineBean: LineBean, version: String) {
        // Reads the same is_smart_stream key that onCheckedChanged writes, and gets true when
        // nothing is stored.
        val isSmart = mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("is_smart_stream", true)
        mActivity!!.startVpn(isSmart, lineBean, country, version, true)
    }

    /**
     * Reconnects with the area stored under user_select_line_area, or "00" when none is stored.
     * The cast requires mPresenter to be a SelectLinePresenter.
     */
    fun loadSelectedArea() {
        if (!isAdded) {
            return
        }
        if (mActivity == null) {
            mActivity = activity as SelectLineActivity
        }
        mActivity ?: return

        val mArea = mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("user_select_line_area", "00")!!
        (mPresenter as SelectLinePresenter).connectLine(mArea)
    }

    /**
     * Colours the two labels as opposites and syncs the switch. True gives smart_stream
     * guide_oval_default_color and global_speed exchange_code_change, and false swaps them.
     * Setting isChecked can fire onCheckedChanged, which then returns at once because the
     * preference already matches.
     */
    fun updateModeUi(mState: Boolean) {
        if (!isAdded) {
            return
        }
        if (mActivity == null) {
            mActivity = activity as SelectLineActivity
        }
        mActivity ?: return

        smart_stream?.setTextColor(if (mState) {
            ContextCompat.getColor(mActivity!!, R.color.guide_oval_default_color)
        } else {
            ContextCompat.getColor(mActivity!!, R.color.exchange_code_change)
        })
        global_speed?.setTextColor(if (mState) {
            ContextCompat.getColor(mActivity!!, R.color.exchange_code_change)
        } else {
            ContextCompat.getColor(mActivity!!, R.color.guide_oval_default_color)
        })

        switch_button_select_mode?.isChecked = mState
    }

    /**
     * Acts on query parameters of the launch data. upgrade=true refreshes data, open=true opens
     * the Intercom message composer, and a jump value starting with http in any case is opened by
     * whichever activity resolves it.
     */
    fun handleIntent(intent: Intent?) {
        if (mActivity == null || intent == null) {
            return
        }
        val data = intent.data
        if (data != null) {
            val url = data.getQueryParameter("jump")
            if (data.getBooleanQueryParameter("upgrade", false)) {
                mActivity?.refreshData()
            }
            if (data.getBooleanQueryParameter("open", false)) {
                Intercom.client().displayMessageComposer()
            }
            if (!TextUtils.isEmpty(url) && url!!.startsWith("http", true)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (intent.resolveActivity(mActivity!!.packageManager) != null) {
                    mActivity!!.startActivity(intent)
                }
            }

            // Clearing the data stops the next onResume, which calls this again, from repeating
            // the same actions.
            intent.data = null
        }
    }

    override fun apply(presenter: LineSelectPresenter?) {
        if (presenter != null) {
            this.mPresenter = presenter
        }
    }

    /**
     * A null msg shows nothing. Unlike showError, it passes 3000 and true to showSnackbar.
     */
    fun showToast(msg: String?) {
        if (msg == null) return
        mActivity!!.showSnackbar(select_line_root_view, msg, 3000, true)
    }

    /**
     * Shows the spinner and reloads the lines. LinesCallback and finishRefresh stop the spinner
     * when the request starts or returns.
     */
    override fun onRefresh() {
        if (select_line_refresh != null) {
            select_line_refresh.isRefreshing = true
        }
        val refresh = mActivity!!.state == 2
        val presenter = mPresenter as SelectLinePresenter
        presenter.useCaseHandler.execute(presenter.getLines, GetLinesUseCase.RequestValues(refresh), LinesCallback(presenter))
    }

    override val layoutId: Int = R.layout.select_line_fl

    override fun initView(view: View) {
        mActivity = activity as SelectLineActivity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = mActivity!!.window
            val attributes = window.attributes
            // ORs the translucent-status flag into the existing flags, so the other flags stay
            // set.
            attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }
    }

    override fun initData(view: View) {
        mActivity!!.setSupportActionBar(select_line_toolbar)
        val bar = mActivity!!.supportActionBar
        bar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setElevation(ViewUtils.dpToPx(4f, context))
        }

        mAdapter = LineListAdapter(mActivity!!, lines)
        mAdapter.listener = this

        select_line_rv?.run {
            setHasFixedSize(true)
            itemAnimator = DefaultItemAnimator()
            layoutManager = LinearLayoutManager(mActivity!!)
            adapter = mAdapter
        }

        // Posted so the spinner and the first load start after the current layout pass. This first
        // request always passes refresh as false.
        select_line_refresh.post {
            if (select_line_refresh != null) {
                select_line_refresh.isRefreshing = true
            }
            val presenter = mPresenter as SelectLinePresenter
            presenter.useCaseHandler.execute(presenter.getLines, GetLinesUseCase.RequestValues(false), LinesCallback(presenter))
        }
        select_line_refresh.setOnRefreshListener(this)

        global_speed.setOnClickListener(this)
        smart_stream.setOnClickListener(this)
        switch_button_select_mode.setOnCheckedChangeListener(this)

        ViewUtils.decorateView(mActivity!!, global_speed)
        ViewUtils.decorateView(mActivity!!, smart_stream)
        val mState = mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("is_smart_stream", true)
        updateModeUi(mState)
    }

    /**
     * Acts only when the switch disagrees with the stored is_smart_stream value. Otherwise it
     * flips the stored value, repaints the labels, shows the matching toast and, when the activity
     * state is 2, reconnects through loadSelectedArea.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        mActivity ?: return
        val mState = mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("is_smart_stream", true)
        // Example: with stored true and isChecked true nothing changed, so it returns. With stored
        // true and isChecked false it falls to the next branch and saves false.
        if (isChecked && mState || !isChecked && !mState) {
            return
        } else if (mState) {
            mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("is_smart_stream", false).apply()
            updateModeUi(false)
            showToast(mActivity!!.getString(R.string.toast_loc_global))
            if (mActivity!!.state == 2) {
                loadSelectedArea()
            }
        } else {
            mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("is_smart_stream", true).apply()
            updateModeUi(true)
            showToast(mActivity!!.getString(R.string.toast_loc_smart))
            if (mActivity!!.state == 2) {
                loadSelectedArea()
            }
        }
    }

    /**
     * A label tap only moves the switch, and only when that changes the mode. Tapping global_speed
     * while stored false returns at once, and onCheckedChanged does the rest.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.global_speed -> {
                mActivity ?: return
                if (!mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("is_smart_stream", true)) {
                    return
                }
                switch_button_select_mode?.isChecked = false
            }
            R.id.smart_stream -> {
                mActivity ?: return
                if (mActivity!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getBoolean("is_smart_stream", true)) {
                    return
                }
                switch_button_select_mode?.isChecked = true
            }
        }

    }

    override fun releaseResources() {
    }

    override fun onStop() {
        super.onStop()
        if (isAdded) {
            if (mActivity != null) {
                mActivity!!.hideLoadingDialog()
            }
        }
    }

    /**
     * Starts the presenter on every resume, not only the first, and checks the activity's intent
     * again each time.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.start()
        if (null != mActivity) {
            handleIntent(mActivity!!.intent)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isAdded) {
            if (mActivity != null) {
                mActivity!!.hideLoadingDialog()
            }
        }
    }
}
