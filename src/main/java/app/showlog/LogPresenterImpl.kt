/*
 * Binds itself to the view on creation; start runs LogReadTask with new ReadParams, and
 * LogCallback delivers the result to the view.
 */
package app.showlog

import app.core.TaskRunner
import app.log.LogReadTask

class LogPresenterImpl(
    val view: LogView,
    val logTask: LogReadTask,
    val taskRunner: TaskRunner
) : LogPresenter {

    init {
        view.apply(this)
    }

    override fun start() {
        taskRunner.execute(logTask, LogReadTask.ReadParams(), LogCallback(this))
    }


}
