/*
 * Adapts AccountService user-info results to the owning AccountInfoUseCase's callback. Success
 * becomes ResponseValues holding the level as an Int and expiresAt. onFailure only calls
 * callback.onStart and passes no code. onError forwards the code and message and drops the JSON.
 */
package app.lineselect.usecase

import app.account.model.DialogInfo
import app.account.service.AccountService
import app.user.info.UserInfo
import org.json.JSONObject

class AccountInfoCallback(
    /*
     * 所属用例
     */
    val useCase: AccountInfoUseCase
) : AccountService.UserInfoCallback {

    override fun onSuccess(userInfo: UserInfo, dialog: DialogInfo?) {
        val response = AccountInfoUseCase.ResponseValues(userInfo.level.toInt(), userInfo.expiresAt)
        useCase.callback.onSuccess(response)
    }

    override fun onFailure(code: Int) {
        useCase.callback.onStart()
    }

    override fun onError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }


}
