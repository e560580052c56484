/*
 * Shows the app log and lets the user pick a log level. initData takes the host
 * ShowLogMsgActivity, starts the presenter, whose log read comes back through LogCallback into
 * showLog, and wires the radio group. The radio group stores each pick in AppConfig and applies it
 * to the activity. onResume checks the button for the stored level. The presenter arrives through
 * apply, which LogPresenterImpl calls in its init. If apply has not run before initData, the
 * presenter is null and start is skipped.
 */
package app.showlog

import app.core.util.requireView
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.nodeline.view.BaseFragment
import app.config.AppConfig
import world.letsgo.booster.android.log.ShowLogMsgActivity
import world.prima.vpn.android.pro.R

class LogFragment : BaseFragment(), LogView {
    /**
     * Levels 0 to 4 are written to AppConfig.logLevel and read back in onResume to check the matching
     * button. Changing a value changes which button a stored level selects.
     */
    private val debugLevel = 1
    private val infoLevel = 2
    private val warnLevel = 3
    private val errorLevel = 4
    private var traceLevel = 0

    /**
     * Accessing this before initData assigns it throws UninitializedPropertyAccessException; the
     * level listener depends on it.
     */
    private lateinit var mShowLogActivity: ShowLogMsgActivity
    /**
     * Stays null until apply receives a non-null presenter.
     */
    private var presenter: LogPresenter? = null

    override val layoutId: Int
        get() = R.layout.showlog_msg_frag

    override fun initView(view: View) {
    }

    override fun initData(view: View) {
        // The cast throws ClassCastException if any other activity hosts this fragment.
        mShowLogActivity = activity as ShowLogMsgActivity

        //初始化日志的接口数据
        presenter?.start()

        // Each choice is stored in AppConfig.logLevel and applied to the activity at once. Unknown ids
        // are ignored.
        requireView().findViewById<RadioGroup>(R.id.log_mode).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.info -> {
                    AppConfig.logLevel = infoLevel
                    mShowLogActivity.setLogLevel(infoLevel)
                }

                R.id.trace -> {
                    AppConfig.logLevel = traceLevel
                    mShowLogActivity.setLogLevel(traceLevel)
                }

                R.id.debug -> {
                    AppConfig.logLevel = debugLevel
                    mShowLogActivity.setLogLevel(debugLevel)
                }

                R.id.error -> {
                    AppConfig.logLevel = errorLevel
                    mShowLogActivity.setLogLevel(errorLevel)
                }

                R.id.warn -> {
                    AppConfig.logLevel = warnLevel
                    mShowLogActivity.setLogLevel(warnLevel)
                }

                else -> {

                }
            }
        }
        // The hint matches the listener above: a pick is stored and applied with no confirm step.
        requireView().findViewById<TextView>(R.id.ps).text = "PS: 选择任一级别，即刻生效"

    }


    override fun onResume() {
        super.onResume()
        // Restores the checked button from AppConfig.logLevel. A level outside 0 to 4 checks no button.
        when (AppConfig.logLevel) {
            // The branches compare against the level fields, so a stored 0 checks trace. Checking
            // a button here can fire the group's change listener, which stores and applies the
            // same level again.
            traceLevel -> {
                requireView().findViewById<RadioButton>(R.id.trace).isChecked = true
            }

            debugLevel -> {
                requireView().findViewById<RadioButton>(R.id.debug).isChecked = true
            }

            infoLevel -> {
                requireView().findViewById<RadioButton>(R.id.info).isChecked = true
            }

            warnLevel -> {
                requireView().findViewById<RadioButton>(R.id.warn).isChecked = true
            }

            errorLevel -> {
                requireView().findViewById<RadioButton>(R.id.error).isChecked = true
            }
        }
    }


    fun showLog(log: String) {
        // The log arrives asynchronously, so the text is set only while the fragment is still
        // added.
        if (isAdded) {
            requireView().findViewById<TextView>(R.id.showLog).text = log
        }
    }


    fun showLoadError() {

    }


    /**
     * LogCallback reaches this fragment only through the presenter, and it calls this to drop
     * results after the fragment is detached.
     */
    fun isFragmentAdded(): Boolean {
        return isAdded
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }


    override fun apply(presenter: LogPresenter?) {
        // Only a non-null presenter replaces the stored one, so apply(null) keeps whatever was set
        // before.
        presenter?.let {
            this.presenter = presenter
        }
    }

    override fun releaseResources() {
    }

}
