package app.guide

import app.core.Startable

/**
 * Presenter contract for the guide screen; adds nothing beyond Startable.
 */
internal interface GuidePresenter : Startable
