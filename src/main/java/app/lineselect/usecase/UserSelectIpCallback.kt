/*
 * Forwards LineStore results to UserSelectIpUseCase's callback. On success it sends the LineBean
 * and puts the bean's name into nodeLineVersion. onFailure only calls callback.onStart. onError
 * forwards the code and message and drops the JSON.
 */
package app.lineselect.usecase

import app.account.model.DialogInfo
import app.account.service.LineStore
import app.lineselect.model.LineBean
import org.json.JSONObject

class UserSelectIpCallback(
    /**
     * 所属用例
     */
    val useCase: UserSelectIpUseCase
) : LineStore.LineCallback {


    override fun onError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }


    override fun onFailure(code: Int) {
        useCase.callback.onStart()
    }

    override fun onSuccess(lineBean: LineBean, dialog: DialogInfo?) {
        useCase.callback.onSuccess(
            UserSelectIpUseCase.ResponseValues(
                lineBean, lineBean.name
            )
        )
    }

}
