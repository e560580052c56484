package app.line.select

import app.core.Callback
import app.lineselect.model.LineBean

/**
 * View contract for line selection: it receives its presenter, a LineSelectPresenter, through
 * Callback.apply.
 */
interface LineSelectView : Callback<LineSelectPresenter>{
    fun finishRefresh()

    fun showError(errCode: Int, msg: String?)

    fun connectTo(country: String, lineBean: LineBean, version: String)
}
