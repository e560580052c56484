/*
 * Hosts the line-selection screen: it reuses or adds a SelectLineFragment in fl_root_layout, then
 * builds a SelectLinePresenter from that fragment and four use cases backed by LineManager,
 * AccountServiceImpl and PayManager. lineFragment is only set in initViews, so an intent that
 * arrives before then is dropped; the other BaseActivity callbacks do nothing here.
 */
package world.letsgo.booster.android.line

import app.core.TaskRunner
import app.account.service.AccountServiceImpl
import app.account.service.LineManager
import app.account.service.PayManager
import app.account.storage.AccountStore
import app.account.storage.LineCache
import app.account.storage.ServiceDataCache
import account.remote.AccountApiClient
import account.remote.NodeListFetcher
import account.remote.PurchaseServiceImpl
import app.line.select.SelectLineFragment
import app.line.select.SelectLinePresenter
import app.lineselect.usecase.AccountInfoUseCase
import app.lineselect.usecase.GetLinesUseCase
import app.lineselect.usecase.PriceDifferUseCase
import app.lineselect.usecase.UserSelectIpUseCase

import android.content.Intent
import android.view.MenuItem

import org.json.JSONObject

import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

class SelectLineActivity : BaseActivity() {

    private var lineFragment : SelectLineFragment? = null

    override fun initViews() {
        // initialize fragment
        var fragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout);
        // After a configuration change the FragmentManager restores the old fragment, so this
        // lookup reuses it instead of stacking a second fragment in fl_root_layout.
        lineFragment = fragment as? SelectLineFragment ?: run {
            val frag = SelectLineFragment()
            lineFragment = frag
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_root_layout, frag)
                .commit()
            frag
        }
        // initialize presenter
        val lineManager = LineManager.create(
            LineCache.getInstance()!!,
            NodeListFetcher.getInstance()!!)
        val accountService = AccountServiceImpl.getInstance(AccountStore.getInstance()!!,AccountApiClient.getInstance()!!)
        val payManager = PayManager.create(ServiceDataCache.getInstance()!!,PurchaseServiceImpl.getInstance()!!)
        SelectLinePresenter(TaskRunner.getInstance(),
            lineFragment!!,
            GetLinesUseCase(lineManager!!),
            UserSelectIpUseCase(lineManager),
            AccountInfoUseCase(accountService!!),
            PriceDifferUseCase(payManager!!)
        )
    }

    override fun reportServiceAlive() {
    }

    override fun onServiceReady() {
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Does nothing while lineFragment is still null.
        lineFragment?.handleIntent(intent)
    }

    override fun saveNodes(nodeList: String) {
    }

    override fun handleDealFailure(status: String, code: Int, failJson: JSONObject) {
    }

    override fun showUpgradePrompt(force: Boolean) {
    }

    override fun onRegionUnsupported() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow opens home, but the item is still passed to super and its result
            // returned, so the event is not marked as consumed here.
            openHome()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * add() in initViews needs this layout to contain fl_root_layout.
     */
    override val layoutId: Int = R.layout.activity_main
}
