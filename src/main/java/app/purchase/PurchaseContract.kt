package app.purchase

import app.account.model.DialogInfo
import app.core.Callback

/**
 * The purchase screen as its presenter sees it; the presenter hands itself over through apply.
 */
interface PurchaseContract : Callback<PurchasePresenter> {
    fun stopRefreshing()
    fun onApiError(ucid: String, status: Int, message: String?)
    fun onPayFailed(channel: String, status: Int, desc: String?)
    fun onPaySuccess(channel: String, complete: Long?)
    fun showPaySuccessDialog(complete: Long?)
    fun showDialogInfo(dialogInfo: DialogInfo)
    fun onRefreshError(status: Int, message: String?)
    fun consumeGooglePurchase(status: Int?, productToken: String)
}
