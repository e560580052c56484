package app.recommend

import app.core.TaskRunner
import app.recommend.data.RecommendData

class RecommendPresenter(
    val mRecommendView: ViewAttachable,
    val mUseCase: TaskRunner,
    val mPromotionInfo : RecommendData
) : RecommendView {
    /**
     * The presenter attaches itself at construction, so the view has it before start() runs.
     */
    init {
        mRecommendView.apply(this)
    }

    override fun start() {
        // Every start() sends a new request with a new callback.
        mUseCase.execute(mPromotionInfo, RecommendData.RecommendRequest(false), RecommendUseCaseCallback(this))
    }
}
