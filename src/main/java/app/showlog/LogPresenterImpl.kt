package app.showlog

import app.core.TaskRunner
import app.log.upload.LogUploadTask

class LogPresenterImpl(
    val view: LogView,
    val logTask: LogUploadTask,
    val taskRunner: TaskRunner
) : LogPresenter {

    init {
        // Registers with the view at construction, before start() can be called.
        view.apply(this)
    }

    override fun start() {
        taskRunner.execute(logTask, LogUploadTask.UploadParams(), LogCallback(this))
    }


}
