package app.line.select

import app.core.Callback
import app.lineselect.model.LineBean

/**
 * View contract for line selection (the names of the two contracts are swapped): it receives its
 * presenter, a LineSelectView, through Callback.apply.
 */
interface LineSelectPresenter : Callback<LineSelectView>{
    fun finishRefresh()

    fun showError(errCode: Int, msg: String?)

    fun connectTo(country: String, lineBean: LineBean, version: String)
}
