/*
 * Relays a line request to the use case: success pairs the LineBean with its name as lineVersion,
 * errors report the fixed code -44 whatever code arrived, and failures become onStart.
 */
package app.nodeline.usecase

import app.lineselect.model.LineBean
import app.account.model.DialogInfo
import app.account.service.LineStore
import org.json.JSONObject

class LineVersionCallback(private val useCase: LineVersionUseCase) : LineStore.LineCallback {

    override fun onError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(-44, message)
    }

    override fun onFailure(code: Int) {
        useCase.callback.onStart()
    }

    override fun onSuccess(lineBean: LineBean, result: DialogInfo?) {
        val response = LineVersionUseCase.LineVersionResponseValues(
            lineBean,
            lineBean.name
        )
        useCase.callback.onSuccess(response)
    }
}
