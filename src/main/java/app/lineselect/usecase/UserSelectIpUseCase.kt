/*
 * Background task that requests lines from LineManager, ignoring its params; UserSelectIpCallback
 * delivers the outcome.
 */
package app.lineselect.usecase

import app.core.AsyncTask
import app.core.AsyncTask.TaskParams
import app.core.AsyncTask.TaskResult
import app.account.service.LineManager
import app.lineselect.model.LineBean

class UserSelectIpUseCase(
    var mRepository: LineManager
) : AsyncTask<AsyncTask.TaskParams, UserSelectIpUseCase.ResponseValues>() {


    class RequestValues : TaskParams


    class ResponseValues(var lineBean: LineBean, var nodeLineVersion: String) : TaskResult


    /**
     * 当前用户选中的节点线路
     */
    override fun doInBackground(requestValues: TaskParams?) {
        // Unlike GetLinesUseCase, this passes no version and never marks anything expired.
        mRepository.requestLines(null, UserSelectIpCallback(this))
    }
}
