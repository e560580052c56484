package app.nodeline.usecase

import android.content.Context
import app.account.model.DialogInfo
import app.account.service.AccountServiceImpl
import app.core.AsyncTask
import app.core.util.FileLogger

/**
 * 设备信息用例类
 * 用于读取本地日志并上传
 *
 * @param accountRepository 账户服务实例，用于处理日志上传
 */
class DeviceInfoUseCase(var accountRepository: AccountServiceImpl) :
    AsyncTask<DeviceInfoUseCase.DeviceInfoRequest, DeviceInfoUseCase.DeviceInfoResponse>() {

    /**
     * 异步任务的执行方法
     * 实现了 AsyncTask 抽象类的 doInBackground 方法
     *
     * @param params 任务参数，必须是 DeviceInfoRequest 类型
     *              包含了日志上传所需的上下文信息
     *
     * 处理流程：
     * 1. 将通用参数转换为 DeviceInfoRequest 类型
     * 2. 通过应用上下文读取日志内容
     * 3. 交由账户服务上传，错误由 ToastErrorCallback 处理
     */
    override fun doInBackground(params: DeviceInfoRequest?) {
        // A null or any other params type makes this cast throw.
        val params = params as DeviceInfoRequest

        val context = params.context
        // The log is read through the application context. The request's context is kept for the
        // string lookup in ToastErrorCallback.
        val msg = FileLogger.readLog(context.applicationContext)
        // ToastErrorCallback overrides only onError, so this class forwards nothing on success.
        accountRepository.log(msg, ToastErrorCallback(this, context))
    }

    /**
     * 设备信息的请求参数类
     */
    class DeviceInfoRequest(val context: Context) : TaskParams

    /**
     * 设备信息的响应数据类
     *
     * @param response 可为空的对话框信息
     */
    class DeviceInfoResponse(val response: DialogInfo?) : TaskResult
}
