package app.recommend

import app.core.Callback

/**
 * Specialises Callback to RecommendView; RecommendFragment implements it.
 */
interface ViewAttachable : Callback<RecommendView>
