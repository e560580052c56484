/*
 * Runs the referral screen's data load. It attaches itself to RecommendView when built, and on
 * every start() it executes RecommendData on the task runner with a non-refresh request and a
 * RecommendUseCaseCallback bound to this presenter.
 */
package app.recommend

import app.core.TaskRunner
import app.recommend.data.RecommendData

class RecommendPresenterImpl(
    val mRecommendView: RecommendView,
    val useCaseHandler: TaskRunner,
    val recommendData : RecommendData
) : RecommendPresenter {
    /**
     * The presenter attaches itself at construction, so the view has it before start() runs.
     */
    init {
        mRecommendView.apply(this)
    }

    override fun start() {
        // Every start() sends a new request with a new callback.
        useCaseHandler.execute(recommendData, RecommendData.RecommendRequest(false), RecommendUseCaseCallback(this))
    }
}
