/*
 * Hosts the login screen. It reuses the UserLoginFragment already in the root container, or adds a
 * new one, and then builds a LoginPresenterImpl. The presenter links that fragment to login,
 * register and device-binding use cases that all share one account service. The BaseActivity
 * callbacks are left with empty bodies.
 */
package world.letsgo.booster.android.account

import app.core.TaskRunner
import app.account.login.LoginPresenterImpl
import app.account.login.UserLoginFragment
import app.login.usecase.BindingDevicesUseCase
import app.login.usecase.RegisterUseCase
import app.login.usecase.LoginUseCase
import app.account.service.AccountServiceImpl
import app.account.storage.AccountStore
import account.remote.AccountApiClient

import org.json.JSONObject

import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

class UserLoginActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_main

    override fun initViews() {
        // Looking the fragment up first stops a recreated activity, whose fragment manager
        // restores the old fragment, from adding a second copy.
        var fragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? UserLoginFragment

        if (fragment == null) {
            fragment = UserLoginFragment()
            supportFragmentManager.beginTransaction().apply {
                add(R.id.fl_root_layout, fragment)
                commit()
            }
        }
        // Each !! throws if its getter returns null, so the store, API client and service
        // singletons must be available before initViews runs.
        val accountService = AccountServiceImpl.getInstance(AccountStore.getInstance()!!, AccountApiClient.getInstance()!!)
        LoginPresenterImpl(
            TaskRunner.getInstance(),
            fragment,
            LoginUseCase(accountService!!),
            RegisterUseCase(accountService),
            BindingDevicesUseCase(accountService),
        )
    }

    override fun handleDealFailure(status: String, errorCode: Int, failJson: JSONObject) {

    }

    override fun onServiceReady() {

    }

    override fun showUpgradePrompt(shouldUpgrade: Boolean) {
    }

    override fun reportServiceAlive() {

    }

    override fun saveNodes(nodeList: String) {

    }

    override fun onRegionUnsupported() {

    }
}
