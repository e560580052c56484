/*
 * Presenter contract for the log screen; it adds nothing beyond Startable.
 */
package app.showlog

import app.core.Startable

interface LogPresenter: Startable
