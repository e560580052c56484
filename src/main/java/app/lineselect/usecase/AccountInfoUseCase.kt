package app.lineselect.usecase

import app.core.AsyncTask
import app.core.AsyncTask.TaskParams
import app.core.AsyncTask.TaskResult
import app.account.service.AccountServiceImpl

/*
 * 请求账户信息
 */
class AccountInfoUseCase(
    /*
     * 账户数据仓库
     */
    val mAccountRep: AccountServiceImpl
) : AsyncTask<AsyncTask.TaskParams, AccountInfoUseCase.ResponseValues>() {
    /**
     * 请求传参
     */
    class RequestValues : TaskParams


    /**
     * 请求响应体
     */
    class ResponseValues(var level: Int, var expireTime: Long) : TaskResult


    /**
     *  执行账户信息请求
     */
    override fun doInBackground(requestValues: TaskParams?) {
        // The parameters are ignored. The result is delivered through AccountInfoCallback.
        mAccountRep.login(AccountInfoCallback(useCase = this))
    }
}
