/*
 * Forwards LineStore results to GetLinesUseCase's callback. Success wraps the LineBean and the
 * optional DialogInfo in ResponseValues. onFailure only calls callback.onStart and drops the code.
 * onError forwards the code and message without the JSON.
 */
package app.lineselect.usecase

import app.account.model.DialogInfo
import app.account.service.LineStore
import app.lineselect.model.LineBean
import org.json.JSONObject

class GetLinesCallback(
    /*
    * 获取线路用例
    */
    val useCase: GetLinesUseCase
) : LineStore.LineCallback {

    override fun onSuccess(lineBean: LineBean, dialog: DialogInfo?) {
        useCase.callback.onSuccess(GetLinesUseCase.ResponseValues(lineBean, dialog))
    }

    override fun onFailure(code: Int) {
        useCase.callback.onStart()
    }

    override fun onError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }


}
