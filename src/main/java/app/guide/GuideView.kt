package app.guide

import app.core.Callback

/**
 * Receives its GuidePresenter via setPresenter, which GuidePresenterImpl calls when constructed.
 */
internal interface GuideView : Callback<GuidePresenter>
