package app.line.select

import app.core.Startable

/**
 * Presenter contract for line selection. It adds nothing beyond Startable.
 */
interface LineSelectPresenter : Startable {
}
