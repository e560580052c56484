package world.letsgo.booster.android.recommend

import org.json.JSONObject
import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

/**
 * The referral screen Home's drawer opens. A shell for now: the referral fragment is hosted by a
 * later step.
 */
class RecommendActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_main
    override fun initViews() {}
    override fun saveNodes(nodeList: String) {}
    override fun handleDealFailure(status: String, code: Int, response: JSONObject) {}
    override fun showUpgradePrompt(forced: Boolean) {}
    override fun onRegionUnsupported() {}
    override fun onServiceReady() {}
    override fun reportServiceAlive() {}
}
