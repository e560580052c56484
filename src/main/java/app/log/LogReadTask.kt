/*
 * Reads the stored log through FileLogger when the task runs in the background and delivers the
 * text to the callback as a LogPayload.
 */
package app.log

import android.text.TextUtils
import app.core.AsyncTask
import app.core.util.FileLogger
import world.letsgo.booster.android.application.LetsApplication

/**
 * An empty log ends the task without calling the callback, so receivers only ever get payloads
 * that contain text.
 */
class LogReadTask : AsyncTask<AsyncTask.TaskParams, LogReadTask.LogPayload>() {
    class LogPayload(val log: String): TaskResult

    class ReadParams: TaskParams

    override fun doInBackground(params: TaskParams) {
        // This needs LetsApplication.instance to be set, or the !! throws NullPointerException.
        val log = FileLogger.readLog(LetsApplication.instance!!)
        // TextUtils.isEmpty treats null and "" alike, so both end here.
        if (TextUtils.isEmpty(log)) {
            return
        }

        callback.onSuccess(LogPayload(log))
    }
}
