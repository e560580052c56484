/*
 * Runs the main screen by reusing or adding a HomeFragment, building account, line, settings and
 * pay services from local and remote singletons, and passing them as use cases to a HomePresenter.
 * On start it may log a Screen_Main analytics event for a new install, and it registers a receiver
 * that closes the screen on an ads broadcast; onDestroy unregisters it. Most BaseActivity
 * callbacks forward to the fragment when it exists, and saveNodes and reportServiceAlive reach the
 * presenter through the fragment's mPresenter. The back key sends the task to the background
 * instead of closing the screen.
 */
package world.letsgo.booster.android.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import app.core.TaskRunner
import app.config.AppConfig
import app.account.service.AccountServiceImpl
import app.account.service.LineManager
import app.account.service.PayManager
import app.account.service.SettingsManager
import app.account.storage.AccountStore
import app.account.storage.SettingsStore
import app.account.storage.LineCache
import app.account.storage.ServiceDataCache
import account.remote.AccountApiClient
import account.remote.NodeListFetcher
import account.remote.PurchaseServiceImpl
import account.remote.UpgradeChecker
import app.home.HomeFragment
import app.home.HomePresenter
import app.home.NoResponseCallback
import app.nodeline.usecase.AccountCheckUseCase
import app.nodeline.usecase.DeviceInfoUseCase
import app.nodeline.usecase.GetLineUseCase
import app.nodeline.usecase.LineByIpUseCase
import app.nodeline.usecase.LineVersionUseCase
import app.nodeline.usecase.LogCollectUseCase
import app.nodeline.usecase.NodeLineSelectUseCase
import app.nodeline.usecase.PayConfigUseCase
import app.nodeline.usecase.SettingsUseCase
import app.nodeline.usecase.UserInfoUseCase
import app.nodeline.usecase.VersionCheckUseCase
import com.google.firebase.analytics.FirebaseAnalytics
import lib.ads.sdk.core.AdsManager
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

class HomeActivity : BaseActivity() {
    private var homeFragment: HomeFragment? = null

    // Closes this screen when the ads broadcast arrives.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            AdsManager.getInstance()
            // The constant is compared first, so a null intent or null action simply does not
            // match.
            if ("mystical_ads_coming" == action) {
                finish()
            }
        }
    }

    override val layoutId: Int = R.layout.activity_main

    override fun initViews() {
        setSwipeBackEnable(false)
        homeFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? HomeFragment
        if (homeFragment == null) {
            homeFragment = HomeFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_root_layout, homeFragment!!, null)
                .commit()
        }
        // Each service pairs a local cache or store with a remote client, and every !! throws if
        // that singleton's getInstance returns null.
        val accountRepository = AccountServiceImpl.getInstance(
            AccountStore.getInstance()!!,
            AccountApiClient.getInstance()!!
        )
        val lineRepository = LineManager.create(
            LineCache.getInstance()!!,
            NodeListFetcher.getInstance()!!
        )
        val settingsRepository = SettingsManager.create(
            SettingsStore.getInstance()!!,
            UpgradeChecker.getInstance()!!
        )
        val payRepository = PayManager.create(
            ServiceDataCache.getInstance()!!,
            PurchaseServiceImpl.getInstance()!!
        )
        // The line service backs five of these use cases and the account service three, while
        // LogCollectUseCase takes no service. The presenter is not stored here.
        HomePresenter(
            TaskRunner.getInstance(),
            homeFragment!!,
            UserInfoUseCase(accountRepository!!),
            DeviceInfoUseCase(accountRepository),
            GetLineUseCase(lineRepository),
            SettingsUseCase(settingsRepository),
            LineByIpUseCase(lineRepository),
            VersionCheckUseCase(lineRepository),
            LineVersionUseCase(lineRepository),
            PayConfigUseCase(payRepository),
            NodeLineSelectUseCase(lineRepository),
            LogCollectUseCase(),
            AccountCheckUseCase(accountRepository)
        )
        // Reports the main screen for a new install that has not connected yet.
        val sharedPreferences = getSharedPreferences("Lets_events", MODE_PRIVATE)
        val isNewInstall = sharedPreferences.getBoolean("New_Install_App", false)
        val isFirstConnSuccess = getSharedPreferences("Lets_events", MODE_PRIVATE).getBoolean("First_Conn_VPN_Success", false)
        // The event fires only while New_Install_App is true and First_Conn_VPN_Success is still
        // false. Both default to false, so a missing New_Install_App key suppresses it.
        if (isNewInstall && !isFirstConnSuccess) {
            val bundle = Bundle()
            // User and Device are stored as null when apiAgent is null.
            bundle.putString("User", LetsApplication.apiAgent?.rid)
            bundle.putString("Device", LetsApplication.apiAgent?.gid)
            bundle.putLong("Stamp", System.currentTimeMillis())
            if (AppConfig.lastUpdate != null) {
                // Time is the gap between now and AppConfig.lastUpdate. For example, now 50000 and
                // lastUpdate 20000 give 30000, and the value is left out when lastUpdate is null.
                bundle.putLong("Time", System.currentTimeMillis() - AppConfig.lastUpdate!!)
            }
            FirebaseAnalytics.getInstance(this).logEvent("Screen_Main", bundle)
        }
        // It is registered in initViews and unregistered in onDestroy, so the two calls must stay
        // paired or onDestroy would unregister a receiver that was never registered.
        registerReceiver(
            receiver,
            IntentFilter().apply {
                AdsManager.getInstance()
                addAction("mystical_ads_coming")
            })
    }

    override fun onServiceReady() {
        homeFragment?.refreshVpnState()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        homeFragment?.handleIntentData(intent)
    }

    override fun handleDealFailure(status: String, errCode: Int, failJson: JSONObject) {
        homeFragment?.showRequestError(status, errCode, failJson)
    }

    override fun onRegionUnsupported() {
        homeFragment?.showNotAllowedDialog()
    }

    override fun saveNodes(nodeList: String) {
        val fragment = homeFragment
        // The presenter is reached only while the fragment is attached, and the cast throws if
        // mPresenter is not a HomePresenter.
        if (fragment != null && fragment.isAdded) {
            (fragment.mPresenter as HomePresenter).uploadNodeList(nodeList)
        }
    }

    override fun reportServiceAlive() {
        // This runs the presenter's catchErrorLog use case with an empty request value.
        homeFragment?.run {
            (mPresenter as HomePresenter).run {
                useCaseHandler.execute(
                    catchErrorLog,
                    LogCollectUseCase.LogCollectRequestValues(),
                    NoResponseCallback()
                )
            }
        }
    }

    override fun showUpgradePrompt(status: Boolean) {
        homeFragment?.showUpgradePromptOrUpdate(status)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    /**
     * Back is consumed by returning true, so the activity stays alive in the background, and every
     * other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With false, the task is moved back only when this activity is the root of its task.
            moveTaskToBack(false)
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
}
