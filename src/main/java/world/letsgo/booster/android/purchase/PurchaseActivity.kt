/*
 * Sets up the purchase screen in initViews. It reuses the PurchaseBFragment already in
 * fl_root_layout or adds one, then builds PurchasePresenterImpl over that fragment with use cases
 * that all share one PayManager. Later intents reach the fragment through onNewIntent. The other
 * members pass the fragment's requests on to the base activity's loading and info dialogs, and the
 * base-class callbacks are left empty here.
 */
package world.letsgo.booster.android.purchase

import account.remote.AccountApiClient
import account.remote.PurchaseServiceImpl
import android.content.Intent
import app.account.model.DialogInfo
import app.account.service.AccountServiceImpl
import app.account.service.PayManager
import app.account.storage.AccountStore
import app.account.storage.ServiceDataCache
import app.config.AppConfig
import app.core.TaskRunner
import app.nodeline.usecase.UserInfoUseCase
import app.payment.billing.BillQueryUseCase
import app.payment.billing.CardSourceUseCase
import app.payment.billing.ConfirmPaymentIntentUseCase
import app.payment.billing.GooglePayPurchaseUseCase
import app.payment.billing.PayUseCase
import app.payment.billing.PayssionPayUseCase
import app.payment.billing.PayssionStatusUseCase
import app.payment.billing.WeChatOrderUseCase
import app.payment.billing.PriceUseCase
import app.payment.billing.ServicePackageUseCase
import app.purchase.PurchaseBFragment
import app.purchase.PurchasePresenterImpl
import org.json.JSONObject
import world.letsgo.booster.android.base.BaseActivity
import world.prima.vpn.android.pro.R

/**
 * The purchase screen: hosts PurchaseBFragment in fl_root_layout with its presenter. Extras:
 * "Notify_Key" (the notification it was opened from), "FireBaseFrom" (where from); data: a
 * purchase link (?sid=, upgrade=, open=, jump=), also the card payment's return link.
 */
class PurchaseActivity : BaseActivity() {

    private var purchaseFragment: PurchaseBFragment? = null

    override val layoutId: Int = R.layout.activity_main

    override fun initViews() {
        // After a configuration change the fragment manager has already restored the fragment, so
        // adding another would stack two; as? gives null for an empty container.
        purchaseFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? PurchaseBFragment ?: run {
            val fragment = PurchaseBFragment()
            supportFragmentManager.beginTransaction().add(R.id.fl_root_layout, fragment).commit()
            fragment
        }
        // Each getInstance()!! throws if that singleton has not been created, so all of them must
        // exist before this screen opens.
        val payManager = PayManager.create(ServiceDataCache.getInstance()!!, PurchaseServiceImpl.getInstance()!!)
        val accountService = AccountServiceImpl.getInstance(AccountStore.getInstance()!!, AccountApiClient.getInstance()!!)
        // The activity does not store the constructed presenter; the call's result is discarded.
        PurchasePresenterImpl(TaskRunner.getInstance(), purchaseFragment!!,
            PayUseCase(payManager), BillQueryUseCase(payManager), UserInfoUseCase(accountService!!),
            GooglePayPurchaseUseCase(payManager), PriceUseCase(payManager), CardSourceUseCase(payManager),
            ConfirmPaymentIntentUseCase(), PayssionPayUseCase(payManager), PayssionStatusUseCase(payManager),
            WeChatOrderUseCase(payManager), ServicePackageUseCase(payManager))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // purchaseFragment is null only before initViews has run, and in that case the new intent
        // is ignored.
        purchaseFragment?.parseIntentData(intent)
    }

    /** The account's level (2 standard, 3 platinum). */
    fun getMemberType(): Int = AppConfig.status

    override fun showLoading() = showLoadingDialog()

    fun hideLoading() = hideLoadingDialog()

    /**
     * hideLoading and refreshComplete do the same thing: both hide the loading dialog.
     */
    fun refreshComplete() = hideLoadingDialog()

    fun showInfoDialog(info: DialogInfo) = showApiDialog(info)

    /**
     * Shows nothing itself; it refreshes the base activity's data.
     */
    fun showUpgrade() = refreshData()

    override fun saveNodes(nodeList: String) {}
    override fun handleDealFailure(status: String, code: Int, response: JSONObject) {}
    override fun showUpgradePrompt(forced: Boolean) {}
    override fun onRegionUnsupported() {}
    override fun onServiceReady() {}
    override fun reportServiceAlive() {}
}
