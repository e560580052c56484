/*
 * Each run marks the stored line data expired, then requests lines for the stored version.
 * LineListCallback passes the result, failure or error on to this task's callback.
 */
package app.nodeline.usecase

import app.account.model.DialogInfo
import app.account.service.LineManager
import app.core.AsyncTask

class GetLineUseCase(private val lineRepository: LineManager) : AsyncTask<AsyncTask.TaskParams, GetLineUseCase.GetLineResponse>() {

    override fun doInBackground(params: TaskParams?) {
        val taskParams = params as GetLineRequest
        lineRepository.markExpired()
        lineRepository.requestLines(lineRepository.getVersion(), LineListCallback(this))
    }

    class GetLineRequest(forceRefresh: Boolean) : TaskParams

    class GetLineResponse(
        val name: String,
        val response: DialogInfo?
    ) : TaskResult
}
