package app.line.select

import app.core.Startable

/**
 * Presenter contract for line selection (the names of the two contracts are swapped). It adds
 * nothing beyond Startable.
 */
interface LineSelectView : Startable {
}
