package app.recommend

import app.core.Callback

/**
 * Specialises Callback to RecommendPresenter; RecommendFragment implements it.
 */
interface RecommendView : Callback<RecommendPresenter>
