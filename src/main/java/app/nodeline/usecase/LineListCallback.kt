package app.nodeline.usecase

import android.content.Context
import app.account.model.DialogInfo
import app.account.service.LineStore
import app.lineselect.model.LineBean
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication

/**
 * 线路列表回调类
 * 用于处理线路列表获取结果的回调
 *
 * @param useCase 获取线路用例实例
 */
class LineListCallback(private val useCase: GetLineUseCase) : LineStore.LineCallback {

    /**
     * 当线路列表获取成功时的回调方法
     * 检查用户选择的线路区域并通知结果
     *
     * @param lineBean 线路信息对象
     * @param dialogInfo 对话框信息（可为空）
     *
     * 处理逻辑：
     * - 获取当前用户选择的线路区域
     * - 从线路节点列表中提取所有不重复的区域代码
     * - 检查用户选择的区域是否在可用区域列表中
     * - 如果区域有效，直接通知结果
     * - 如果区域无效，将存储的选择重置为默认值，再以默认值通知结果
     *
     * 存储操作：
     * - 使用 SharedPreferences 存储用户选择的区域
     * - 通过 apply() 异步提交更改
     */
    override fun onSuccess(lineBean: LineBean, dialogInfo: DialogInfo?) {
        // A missing key defaults to "00", the same value written back below when the selection is
        // not found.
        val pref = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
        val userSelectLineArea = pref.getString("user_select_line_area", "00")!!

        // 获取线路中全部区域
        val areas = mutableListOf<String>()
        // Collects distinct area codes in first-seen order. An empty node list leaves every
        // selection unmatched.
        lineBean.nodes.forEach {
            if (!areas.contains(it.first)) {
                areas.add(it.first)
            }
        }
        if (areas.contains(userSelectLineArea)) {
            useCase.callback.onSuccess(GetLineUseCase.GetLineResponse(userSelectLineArea, dialogInfo))
        } else {
            // The stored selection is reset to "00", and the response below carries "00" as
            // well.
            LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("user_select_line_area", "00").apply()
            useCase.callback.onSuccess(GetLineUseCase.GetLineResponse("00", dialogInfo))
        }
    }

    /**
     * 当线路列表获取失败时的回调方法
     *
     * @param code 错误代码（未使用）
     *
     * 处理逻辑：
     * - 触发用例实例的失败回调
     */
    override fun onFailure(code: Int) {
        // The failure code is dropped here.
        useCase.callback.onStart()
    }

    /**
     * 当获取线路列表发生错误的回调方法
     *
     * @param code 错误代码
     * @param message 错误消息（可为空）
     * @param json 错误详情JSON对象（可为空）
     *
     * 处理逻辑：
     * - 将错误代码和消息传递给用例实例的错误处理回调
     */
    override fun onError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }
}
