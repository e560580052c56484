/*
 * Hosts the device manager screen by placing one DeviceManagerFragment in the fl_root_layout
 * container and wiring it to a DeviceManagerPresenterImpl built from a single account service and
 * four account use cases. Later intents go on to the fragment, while the BaseActivity callbacks
 * for service and node events are empty here.
 */
package world.letsgo.booster.android.devicemanager

import android.content.Intent
import app.core.TaskRunner
import app.account.service.AccountServiceImpl
import app.account.storage.AccountStore
import account.remote.AccountApiClient
import app.device.manager.ui.DeviceManagerFragment
import app.device.manager.ui.DeviceManagerPresenterImpl
import app.account.ChangePasswordUseCase
import app.account.DeviceListUseCase
import app.account.PasswordRecoveryUseCase
import app.account.RemoveDeviceUseCase
import org.json.JSONObject
import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

class DeviceManagerActivity : BaseActivity() {
    private var deviceFragment: DeviceManagerFragment? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        deviceFragment?.handleIntent(intent)
    }

    override val layoutId: Int = R.layout.activity_main

    override fun initViews() {
        // Reuse the fragment restored by the fragment manager, if any.
        deviceFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? DeviceManagerFragment
        // After a configuration change the fragment manager has already restored the fragment, and
        // adding another would put a second copy in the container, so only a first launch adds
        // one.
        if (deviceFragment == null) {
            deviceFragment = DeviceManagerFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fl_root_layout, deviceFragment!!, null)
                .commit()
        }
        // Each !! throws if that singleton's getInstance returns null, so the store and API client
        // must exist before this screen opens.
        val accountRepository = AccountServiceImpl.getInstance(
            AccountStore.getInstance()!!,
            AccountApiClient.getInstance()!!
        )
        // The fragment must exist before this call because it is passed in as the view, and the
        // activity keeps no reference to the presenter.
        DeviceManagerPresenterImpl(
            TaskRunner.getInstance(),
            deviceFragment!!,
            ChangePasswordUseCase(accountRepository!!),
            DeviceListUseCase(accountRepository),
            RemoveDeviceUseCase(accountRepository),
            PasswordRecoveryUseCase(accountRepository)
        )
    }

    override fun onServiceReady() {
    }

    override fun handleDealFailure(status: String, errCode: Int, failJson: JSONObject) {
    }

    override fun saveNodes(nodeList: String) {
    }

    override fun showUpgradePrompt(status: Boolean) {
    }

    override fun onRegionUnsupported() {
    }

    override fun reportServiceAlive() {
    }
}
