/*
 * Delivers a LogReadTask result to the presenter's view, which must be a LogFragment. Success
 * shows the log text and an error calls showLoadError. Both return early once the fragment is
 * detached, and onStart does nothing.
 */
package app.showlog

import app.core.AsyncTask.TaskCallback
import app.log.LogReadTask.LogPayload

class LogCallback(
    val presenter: LogPresenterImpl

) : TaskCallback<LogPayload> {



    override fun onSuccess(result: LogPayload) {
        if (!(presenter.view as LogFragment).isFragmentAdded()) return
        (presenter.view as LogFragment).showLog(result.log)

    }

    override fun onError(code: Int, message: String?) {
        if (!(presenter.view as LogFragment).isFragmentAdded()) return
        (presenter.view as LogFragment).showLoadError()

    }

    override fun onStart() {
    }

}
