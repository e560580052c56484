package app.nodeline.view

import app.core.Startable

/**
 * Declares no members beyond those of Startable.
 */
interface NodeLinePresenter : Startable
