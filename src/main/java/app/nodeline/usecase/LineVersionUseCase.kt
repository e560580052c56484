/*
 * Requests the line list with a null version, unlike LineByIpUseCase which passes getVersion(),
 * and delivers the LineBean plus its name through LineVersionCallback.
 */
package app.nodeline.usecase

import app.lineselect.model.LineBean
import app.account.service.LineManager
import app.core.AsyncTask

class LineVersionUseCase(private val mRepository: LineManager) :
    AsyncTask<LineVersionUseCase.LineVersionRequestValues, LineVersionUseCase.LineVersionResponseValues>() {

    override fun doInBackground(params: LineVersionRequestValues) {

        mRepository.requestLines(null, LineVersionCallback(this))

    }

    class LineVersionRequestValues : TaskParams
    class LineVersionResponseValues(val lineBean: LineBean, val lineVersion: String) :
        TaskResult
}
