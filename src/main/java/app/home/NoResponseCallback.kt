/*
 * Callback for log collection tasks that ignores success, error and start alike, including a null
 * response, so the task never touches the view.
 */
package app.home

import app.core.AsyncTask
import app.nodeline.usecase.LogCollectUseCase

internal class NoResponseCallback :
    AsyncTask.TaskCallback<LogCollectUseCase.LogCollectResponseValues?> {
    override fun onSuccess(response: LogCollectUseCase.LogCollectResponseValues?) {}
    override fun onError(networkError: Int, message: String) {}
    override fun onStart() {}
}
