/*
 * Builds the referral screen. initViews reuses or adds RecommendFragment in fl_root_layout, then
 * constructs RecommendPresenterImpl over it with a RecommendData backed by the shared account
 * service.
 */
package world.letsgo.booster.android.recommend

import account.remote.AccountApiClient
import app.account.service.AccountServiceImpl
import app.account.storage.AccountStore
import app.core.TaskRunner
import app.recommend.RecommendFragment
import app.recommend.RecommendPresenterImpl
import app.recommend.data.RecommendData
import org.json.JSONObject
import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

/**
 * The referral screen Home's drawer opens: hosts RecommendFragment and its presenter.
 */
class RecommendActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_main

    override fun initViews() {
        // A fragment restored after recreation is reused rather than added twice; the new
        // presenter attaches to it again on construction.
        var fragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? RecommendFragment
        if (fragment == null) {
            fragment = RecommendFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_root_layout, fragment, null)
                .commit()
        }
        // getInstance()!! throws when the account store or API client singleton does not exist
        // yet.
        val accountRepository = AccountServiceImpl.getInstance(
            AccountStore.getInstance()!!,
            AccountApiClient.getInstance()!!
        )
        // The activity keeps no reference to the presenter; the presenter's init hands it to the
        // fragment through apply.
        RecommendPresenterImpl(fragment, TaskRunner.getInstance(), RecommendData(accountRepository!!))
    }

    /**
     * These base-class callbacks do nothing on this screen.
     */
    override fun saveNodes(nodeList: String) {}
    override fun handleDealFailure(status: String, code: Int, response: JSONObject) {}
    override fun showUpgradePrompt(forced: Boolean) {}
    override fun onRegionUnsupported() {}
    override fun onServiceReady() {}
    override fun reportServiceAlive() {}
}
