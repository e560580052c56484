package app.nodeline.usecase

import app.account.model.DialogInfo
import app.account.service.AccountServiceImpl
import app.core.AsyncTask

/**
 * 获取用户信息的用例类
 * 用于获取和管理用户账户信息
 * @param accountRepository 账户服务实例，用于执行实际的账户操作
 */
class UserInfoUseCase(var accountRepository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, UserInfoUseCase.UserInfoResponse>() {

    /**
     * 上次刷新时间戳
     * 首次执行时记录，之后在每次定时刷新时更新
     */
    var lastRefreshTime = 0L

    /**
     * 刷新间隔时间（毫秒）
     * 设置为5秒，用于控制自动刷新频率
     */
    val refreshIntervalMs = 5000L

    /**
     * 异步任务的执行方法
     * 实现了 AsyncTask 抽象类的 doInBackground 方法
     *
     * @param params 任务参数，必须是 UserInfoRequest 类型
     *              包含是否强制刷新的标志
     *
     * 执行流程：
     * 1. 类型转换：将通用参数转换为具体的请求类型
     * 2. 初始化时间：如果是首次执行，设置初始时间
     * 3. 处理刷新：
     *    - 如果强制刷新，设置待登录状态
     *    - 如果超过刷新间隔，设置待登录状态并更新时间
     * 4. 执行登录：调用账户服务的登录方法
     */
    override fun doInBackground(
        params: TaskParams?,
    ) {
        // A null or any other params type makes this cast throw.
        val taskParams = params as UserInfoRequest
        // The first run only starts the clock, so it never counts as an overdue interval.
        if (lastRefreshTime == 0L) {
            lastRefreshTime = System.currentTimeMillis()
        }
        if (taskParams.forceRefresh) {
            accountRepository.pendingLogin = true
        } else if (System.currentTimeMillis() - lastRefreshTime > refreshIntervalMs) {
            accountRepository.pendingLogin = true
            lastRefreshTime = System.currentTimeMillis()
        }
        // login runs on every call. This method only ever sets pendingLogin to true and never
        // clears it.
        accountRepository.login(UserInfoCallback(this))
    }

    /**
     * 获取用户信息的请求参数类
     *
     * @param forceRefresh 是否强制刷新
     */
    class UserInfoRequest(var forceRefresh: Boolean) : TaskParams

    /**
     * 获取用户信息的响应数据类
     * 封装从服务器获取用户信息后的返回结果
     *
     * @param level 用户等级字符串
     * @param expiresAt 到期时间戳
     * @param remainingMs 剩余有效时间（毫秒）
     * @param gearId 设备标识ID
     * @param regId 注册标识ID
     * @param levelCode 等级代码
     * @param name 用户姓名
     * @param response 对话框信息，用于显示提示信息
     */
    class UserInfoResponse(
        val level: String,
        val expiresAt: Long,
        val remainingMs: Long,
        val gearId: String,
        val regId: String,
        val levelCode: Int,
        val name: String,
        val response: DialogInfo?
    ) : TaskResult
}
