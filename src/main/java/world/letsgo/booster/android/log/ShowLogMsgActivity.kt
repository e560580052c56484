/*
 * Builds the log viewer once in initViews and keeps no reference to the fragment or presenter
 * afterwards. Every BaseActivity callback it must implement is left empty.
 */
package world.letsgo.booster.android.log

import app.core.TaskRunner
import app.showlog.LogFragment
import app.showlog.LogPresenterImpl
import app.log.LogReadTask

import org.json.JSONObject

import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

/**
 * Shows the log screen: LogFragment in fl_root_layout, wired to a presenter with a LogReadTask.
 */
class ShowLogMsgActivity : BaseActivity() {
    override fun initViews() {
        var fragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout);
        // Reuses a fragment restored after recreation so only one LogFragment sits in the
        // container.
        val logFragment = fragment as? LogFragment ?: run {
            val frag = LogFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_root_layout, frag)
                .commit()
            frag
        }
        // A fresh LogReadTask is made on each initViews call, while the TaskRunner comes from
        // getInstance.
        LogPresenterImpl(logFragment, LogReadTask(),
            TaskRunner.getInstance())
    }

    override fun reportServiceAlive() {
    }

    override fun onServiceReady() {
    }

    override fun saveNodes(nodeList: String) {
    }

    override fun handleDealFailure(status: String, code: Int, failJson: JSONObject) {
    }

    override fun showUpgradePrompt(force: Boolean) {
    }

    override val layoutId: Int = R.layout.activity_main

    override fun onRegionUnsupported() {
    }
}
