package app.showlog

import app.core.Callback

/**
 * Supplies apply, overridden in LogFragment.
 */
interface LogView: Callback<LogPresenter>
