/*
 * Loads the line list from LineManager in the background, optionally marking the repository
 * expired first, and leaves delivery of the result to GetLinesCallback.
 */
package app.lineselect.usecase

import app.core.AsyncTask
import app.core.AsyncTask.TaskParams
import app.core.AsyncTask.TaskResult
import app.account.model.DialogInfo
import app.account.service.LineManager
import app.lineselect.model.LineBean

/*
* 请求线路列表
*/
class GetLinesUseCase(
    /*
    * 线路数据仓库
    */
    val getLineRepository: LineManager
) : AsyncTask<AsyncTask.TaskParams, GetLinesUseCase.ResponseValues>() {

    /**
     * 请求传参
     */
    class RequestValues(var forceRefresh: Boolean) : TaskParams

    /**
     * 请求响应体
     */
    class ResponseValues(val lineBean: LineBean, val info: DialogInfo?) : TaskResult

    /**
     * 获取线路列表
     */
    override fun doInBackground(requestValues: TaskParams?) {
        // The params must be RequestValues; null or any other TaskParams type throws at this cast.
        val requestValues = requestValues as RequestValues
        if (requestValues.forceRefresh) {
            // This runs before getVersion is read below, so the request sees the repository's
            // state after it has been marked expired.
            getLineRepository.markExpired()
        }
        getLineRepository.requestLines(getLineRepository.getVersion(), GetLinesCallback(this))
    }

}
