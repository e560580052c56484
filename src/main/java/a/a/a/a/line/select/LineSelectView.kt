package a.a.a.a.line.select

import app.core.Startable

/**
 * View contract for line selection. It adds nothing beyond Startable.
 */
interface LineSelectView : Startable {
}
