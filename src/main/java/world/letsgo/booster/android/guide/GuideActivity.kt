/*
 * Shows the referrer guide screen at a fixed font scale, reusing or adding a ReferrerGuideFragment
 * in fl_root_layout and wiring it to a GuidePresenterImpl. That presenter gets device login and
 * account login use cases built on one account service. After wiring, the launching intent is
 * handed to AdsManager along with this class.
 */
package world.letsgo.booster.android.guide

import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.core.TaskRunner
import app.account.service.AccountServiceImpl
import app.account.storage.AccountStore
import account.remote.AccountApiClient
import app.guide.GuidePresenterImpl
import app.guide.ReferrerGuideFragment
import app.login.gateway.AccountLoginUseCase
import app.login.gateway.LoginWithDeviceUseCase
import lib.ads.sdk.core.AdsManager
import world.prima.vpn.android.pro.R

class GuideActivity : AppCompatActivity() {
    private var guideFragment: ReferrerGuideFragment? = null

    // Keeps the layout independent of the system font size.
    override fun getResources(): Resources {
        val resources = super.getResources()
        if (resources != null) {
            val configuration = resources.configuration
            // The scale is rewritten only when it differs from 1, so a user setting of 1.3 becomes
            // 1 and later calls find 1 and skip the update.
            if (configuration.fontScale != 1f) {
                configuration.fontScale = 1f
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
        }
        return resources
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        guideFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? ReferrerGuideFragment
        if (guideFragment == null) {
            guideFragment = ReferrerGuideFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_root_layout, guideFragment!!, null)
                .commit()
        }
        val accountRepository = AccountServiceImpl.getInstance(
            AccountStore.getInstance()!!,
            AccountApiClient.getInstance()!!
        )
        // The presenter is created only after the fragment is found or added, and it is not
        // stored. Both use cases share the same account service.
        GuidePresenterImpl(
            TaskRunner.getInstance(),
            guideFragment!!,
            LoginWithDeviceUseCase(accountRepository!!),
            AccountLoginUseCase(accountRepository)
        )
        AdsManager.handleIntent(this, intent, GuideActivity::class.java)
    }
}
