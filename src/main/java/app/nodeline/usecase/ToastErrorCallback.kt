package app.nodeline.usecase

import android.content.Context
import android.text.TextUtils
import app.account.service.AccountService
import org.json.JSONObject
import world.prima.vpn.android.pro.R

/**
 * 错误回调处理类
 * 用于处理日志上传操作的错误回调
 *
 * @param useCase 设备信息用例实例
 * @param context 应用上下文
 */
class ToastErrorCallback(val useCase: DeviceInfoUseCase, private val context: Context) : AccountService.LogCallback {

    /**
     * 错误处理方法
     * 当发生错误时被调用
     *
     * @param code 错误码
     * @param message 错误消息内容，可能为空
     * @param json 错误详情JSON对象（在当前实现中未使用）
     *
     * 处理逻辑：
     * - 错误消息处理：
     *   - 如果消息为空，使用默认的失败提示消息
     *   - 否则使用原始错误消息
     * - 错误通知：
     *   - 通过 useCase 的 callback 传递错误信息
     *   - 同时传递错误码和处理后的消息
     */
    override fun onError(code: Int, message: String?, json: JSONObject?) {
        // TextUtils.isEmpty treats null and "" alike, so both get the localized fallback and
        // errMsg is never empty.
        val errMsg = if (TextUtils.isEmpty(message)) {
            context.resources.getString(R.string.toast_log_failed)
        } else {
            message
        }
        // The code is passed through unchanged, and json is ignored.
        useCase.callback.onError(code, errMsg)
    }
}
