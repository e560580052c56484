/*
 * These are the calls the Home screen takes from the presenter side: link errors, server dialogs,
 * the current country and line, and a gid mismatch.
 */
package app.home

import app.account.model.DialogInfo
import app.core.Callback

/**
 * What HomePresenter and its callbacks ask of the Home screen; HomeFragment implements it.
 */
interface HomeView : Callback<HomeContract> {
    fun onLinkError(code: Int, msg: String?)
    fun showDialog(dialog: DialogInfo)
    fun showCurrentCountry(country: String)
    fun showCurrentLine(selectLine: String)
    fun handleGidMismatch()
}
