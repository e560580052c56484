package app.nodeline.usecase

import android.content.Context
import app.account.model.DialogInfo
import app.account.service.AccountService
import app.config.AppConfig
import app.user.info.UserInfo
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

/**
 * 用户信息回调类
 * 用于处理用户信息获取结果的回调
 *
 * @param useCase 用户信息用例实例
 */
class UserInfoCallback(private val useCase: UserInfoUseCase) : AccountService.UserInfoCallback {

    /**
     * 当用户信息获取成功时的回调方法
     * 处理用户信息更新并通知结果
     *
     * @param userInfo 用户信息对象
     * @param dialogInfo 对话框信息（可为空）
     *
     * 处理逻辑：
     * - 更新用户状态级别
     * - 根据状态级别设置相应的等级显示文本
     * - 存储外部链接到本地配置
     * - 计算剩余时间（将过期时间戳转换为毫秒）
     * - 构建 UserInfoResponse 响应对象
     * - 通过回调返回成功响应
     *
     * 状态级别处理：
     * - 2: 标准等级
     * - 3: 白金等级
     * - 其他: 过期状态
     *
     * 存储操作：
     * - 将外部链接保存到 SharedPreferences
     * - 使用 apply() 异步提交存储修改
     */
    override fun onSuccess(
        userInfo: UserInfo,
        dialogInfo: DialogInfo?
    ) {
        // The display tier comes from level, not from the status field, despite the local name.
        // AppConfig.status receives the same value.
        val status = userInfo.level
        // toInt keeps only the low 32 bits of the Long.
        AppConfig.status = status.toInt()
        val level = when (status) {
            2L -> {
                LetsApplication.instance!!.resources.getString(R.string.user_lvl_standard)
            }
            3L -> {
                LetsApplication.instance!!.resources.getString(R.string.user_lvl_platinum)
            }
            else -> {
                LetsApplication.instance!!.resources.getString(R.string.user_lvl_expired)
            }
        }
        // A null link is written as an empty string, so any earlier stored link is always
        // overwritten.
        val externalLink = userInfo.externalLink ?: ""
        LetsApplication.instance?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            ?.edit()?.putString(
            "external_link",
            externalLink
        )?.apply()

        // remainingMs is negative once expired. For example, expiresAt 2000 with a clock of
        // 1,500,000 ms gives 2,000,000 − 1,500,000 = 500,000 ms left.
        useCase.callback.onSuccess(
            UserInfoUseCase.UserInfoResponse(
                level,
                userInfo.expiresAt,
                userInfo.expiresAt * 1000 - System.currentTimeMillis(),
                userInfo.gearId ?: "",
                userInfo.regId ?: "",
                status.toInt(),
                userInfo.name ?: "",
                dialogInfo
            )
        )
    }

    /**
     * 当用户信息获取失败时的回调方法
     *
     * @param code 错误代码（未使用）
     *
     * 处理逻辑：
     * - 直接通过用例实例调用失败回调
     */
    override fun onFailure(code: Int) {
        // The failure code is dropped, so callers only learn that it failed.
        useCase.callback.onStart()
    }

    /**
     * 当用户信息获取发生错误的回调方法
     *
     * @param code 错误代码
     * @param message 错误消息
     * @param json 错误详情JSON对象（可为空）
     *
     * 处理逻辑：
     * - 将错误信息转发给用例实例
     * - 传递错误代码和消息
     */
    override fun onError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }
}
