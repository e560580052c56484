/*
 * The screen side of the upgrade check: account info, a server dialog, a loading state and errors,
 * with the presenter attached through Callback.
 */
package app.nodeline.view

import app.account.model.DialogInfo
import app.core.Callback
import app.user.info.AccountInfo

interface UpgradeView : Callback<UpgradePresenter> {
    fun showInfo(info: AccountInfo)
    fun showDialog(apiData: DialogInfo)
    fun showLoading()

    /**
     * Receives the code and message passed by UpgradeViewCallback.onError.
     */
    fun onError(code :Int,message: String?)
}
