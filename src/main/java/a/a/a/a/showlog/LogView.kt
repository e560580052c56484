package a.a.a.a.showlog

import app.core.Callback

/**
 * Supplies setPresenter and releaseResources, both overridden in LogFragment.
 */
interface LogView: Callback<LogPresenter>
