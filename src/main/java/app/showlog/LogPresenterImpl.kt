package app.showlog

import app.core.TaskRunner
import app.log.upload.LogUploadTask

class LogPresenterImpl(
    val view: LogView,
    val readFile: LogUploadTask,
    val useCase: TaskRunner
) : LogPresenter {

    init {
        // Registers with the view at construction, before start() can be called.
        view.apply(this)
    }

    override fun start() {
        useCase.execute(readFile, LogUploadTask.UploadParams(), LogCallback(this))
    }


}
