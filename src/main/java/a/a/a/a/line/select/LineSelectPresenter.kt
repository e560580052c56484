package a.a.a.a.line.select

import app.core.Callback

/**
 * Presenter contract for line selection, bound to a LineSelectView through Callback.
 */
interface LineSelectPresenter : Callback<LineSelectView>{
}
