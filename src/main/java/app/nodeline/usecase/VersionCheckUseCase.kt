/*
 * Compares the app's installed version code with the one saved under "current_app_version_code" in
 * the Lets_events preferences, the same store that LineListCallback and UserInfoCallback use. When
 * no code is saved, or the saved code is lower, it logs the event and hands the embedded JSON line
 * list to LineManager.save. It then records the current code, so a later run with an equal code
 * does nothing. getVersionCode reads that current code from PackageManager.
 */
package app.nodeline.usecase

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.account.service.LineManager
import app.core.AsyncTask
import app.core.util.FileLogger
import world.letsgo.booster.android.application.LetsApplication

/**
 * 版本检查用例类
 * 用于检查应用版本更新和处理版本变更
 *
 * @param lineRepository 线路管理配置实例，用于处理线路数据存储和版本管理
 */
class VersionCheckUseCase(private val lineRepository: LineManager) : AsyncTask<AsyncTask.TaskParams, VersionCheckUseCase.VersionCheckResponse>() {

    /**
     * 异步任务的执行方法
     * 实现了 AsyncTask 抽象类的 doInBackground 方法
     *
     * @param params 任务参数，必须是 VersionCheckRequest 类型
     *
     * 执行流程：
     * 1. 获取 SharedPreferences 实例
     * 2. 读取已记录的版本号
     * 3. 记录版本信息到应用文件日志
     * 4. 版本比较和处理：
     *    - 首次安装：
     *      - 记录首次安装日志
     *      - 写入默认线路配置信息
     *      - 保存当前版本号
     *    - 版本更新：
     *      - 记录新旧版本号
     *      - 写入默认线路配置信息
     *      - 更新版本记录
     */
    override fun doInBackground(params: TaskParams?) {
        // The cast throws on null or on any other params type, and nothing else is read from the
        // request.
        val params = params as VersionCheckRequest
        val pref = LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
        // A missing key reads as 0. For example, a fresh install has no saved value, gets 0 and
        // takes the first branch below.
        val versionCode = pref.getInt("current_app_version_code", 0)
        FileLogger.log("remember versionCode: $versionCode")
        when {
            // Order matters here: 0 is tested first because 0 < current would also hold, which
            // would send a first install down the upgrade branch and its log text.
            versionCode == 0 -> {
                // first install
                val localInfo =
                    "{\"list\":[{\"hostname\":\"node-01.example\",\"country\":\"de\",\"ip\":\"203.0.113.1\",\"status_flag\":1},{\"hostname\":\"node-02.example\",\"country\":\"tw\",\"ip\":\"203.0.113.2\",\"status_flag\":1},{\"hostname\":\"node-03.example\",\"country\":\"tw\",\"ip\":\"203.0.113.3\",\"status_flag\":1},{\"hostname\":\"node-04.example\",\"country\":\"de\",\"ip\":\"203.0.113.4\",\"status_flag\":1},{\"hostname\":\"node-05.example\",\"country\":\"de\",\"ip\":\"203.0.113.5\",\"status_flag\":1},{\"hostname\":\"node-06.example\",\"country\":\"us\",\"ip\":\"203.0.113.6\",\"status_flag\":1},{\"hostname\":\"node-07.example\",\"country\":\"hk\",\"ip\":\"203.0.113.7\",\"status_flag\":1},{\"hostname\":\"node-08.example\",\"country\":\"hk\",\"ip\":\"203.0.113.8\",\"status_flag\":1},{\"hostname\":\"node-09.example\",\"country\":\"us\",\"ip\":\"203.0.113.9\",\"status_flag\":1},{\"hostname\":\"node-10.example\",\"country\":\"de\",\"ip\":\"203.0.113.10\",\"status_flag\":1},{\"hostname\":\"node-11.example\",\"country\":\"uk\",\"ip\":\"203.0.113.11\",\"status_flag\":1},{\"hostname\":\"node-12.example\",\"country\":\"uk\",\"ip\":\"203.0.113.12\",\"status_flag\":1},{\"hostname\":\"node-13.example\",\"country\":\"de\",\"ip\":\"203.0.113.13\",\"status_flag\":1},{\"hostname\":\"node-14.example\",\"country\":\"kr\",\"ip\":\"203.0.113.14\",\"status_flag\":1},{\"hostname\":\"node-15.example\",\"country\":\"uk\",\"ip\":\"203.0.113.15\",\"status_flag\":1},{\"hostname\":\"node-16.example\",\"country\":\"hk\",\"ip\":\"203.0.113.16\",\"status_flag\":1},{\"hostname\":\"node-17.example\",\"country\":\"tw\",\"ip\":\"203.0.113.17\",\"status_flag\":1},{\"hostname\":\"node-18.example\",\"country\":\"jp\",\"ip\":\"203.0.113.18\",\"status_flag\":1}],\"version\":\"1552408297\",\"status\":0}"
                FileLogger.enqueue("User first installation $localInfo")
                // Both branches pass the same embedded JSON text, so the stored line data is the
                // same after a first install and after an upgrade.
                lineRepository.save(localInfo)
                // The version is written only after save returns, and apply commits it
                // asynchronously. If getVersionCode failed and returned 0, the saved value stays 0
                // and the next run takes this first-install branch again.
                LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .edit().putInt("current_app_version_code", getVersionCode()).apply()
            }
            // This is a strict less-than. A saved 41 with a current 42 upgrades. A saved 42 with a
            // current 42, or a saved 43 after a downgrade, matches no branch, so nothing is
            // logged, saved or written.
            versionCode < getVersionCode() -> {
                // upgrade
                val localInfo =
                    "{\"list\":[{\"hostname\":\"node-01.example\",\"country\":\"de\",\"ip\":\"203.0.113.1\",\"status_flag\":1},{\"hostname\":\"node-02.example\",\"country\":\"tw\",\"ip\":\"203.0.113.2\",\"status_flag\":1},{\"hostname\":\"node-03.example\",\"country\":\"tw\",\"ip\":\"203.0.113.3\",\"status_flag\":1},{\"hostname\":\"node-04.example\",\"country\":\"de\",\"ip\":\"203.0.113.4\",\"status_flag\":1},{\"hostname\":\"node-05.example\",\"country\":\"de\",\"ip\":\"203.0.113.5\",\"status_flag\":1},{\"hostname\":\"node-06.example\",\"country\":\"us\",\"ip\":\"203.0.113.6\",\"status_flag\":1},{\"hostname\":\"node-07.example\",\"country\":\"hk\",\"ip\":\"203.0.113.7\",\"status_flag\":1},{\"hostname\":\"node-08.example\",\"country\":\"hk\",\"ip\":\"203.0.113.8\",\"status_flag\":1},{\"hostname\":\"node-09.example\",\"country\":\"us\",\"ip\":\"203.0.113.9\",\"status_flag\":1},{\"hostname\":\"node-10.example\",\"country\":\"de\",\"ip\":\"203.0.113.10\",\"status_flag\":1},{\"hostname\":\"node-11.example\",\"country\":\"uk\",\"ip\":\"203.0.113.11\",\"status_flag\":1},{\"hostname\":\"node-12.example\",\"country\":\"uk\",\"ip\":\"203.0.113.12\",\"status_flag\":1},{\"hostname\":\"node-13.example\",\"country\":\"de\",\"ip\":\"203.0.113.13\",\"status_flag\":1},{\"hostname\":\"node-14.example\",\"country\":\"kr\",\"ip\":\"203.0.113.14\",\"status_flag\":1},{\"hostname\":\"node-15.example\",\"country\":\"uk\",\"ip\":\"203.0.113.15\",\"status_flag\":1},{\"hostname\":\"node-16.example\",\"country\":\"hk\",\"ip\":\"203.0.113.16\",\"status_flag\":1},{\"hostname\":\"node-17.example\",\"country\":\"tw\",\"ip\":\"203.0.113.17\",\"status_flag\":1},{\"hostname\":\"node-18.example\",\"country\":\"jp\",\"ip\":\"203.0.113.18\",\"status_flag\":1}],\"version\":\"1552408297\",\"status\":0}"
                // getVersionCode is called again here and in the write below, and each call
                // queries PackageManager anew.
                FileLogger.enqueue("remember versionCode: $versionCode current versionCode: ${getVersionCode()} \n $localInfo")
                lineRepository.save(localInfo)
                LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .edit().putInt("current_app_version_code", getVersionCode()).apply()
            }
        }
    }

    /**
     * 获取当前应用版本号的工具方法
     *
     * @return Int 返回应用的版本号，如果获取失败则返回 0
     *
     * 实现细节：
     * - 获取 PackageManager 实例
     * - 获取当前应用的包信息
     * - 根据系统版本获取对应的版本号：
     *   - API 28 以上（Android 10 及以上）使用 longVersionCode
     *   - 其余使用 versionCode
     * - 异常处理：捕获读取包信息时的异常，返回默认值 0
     */
    fun getVersionCode(): Int {
        // The !! sits outside the try, so a null application instance throws instead of yielding
        // 0.
        val context = LetsApplication.instance!!
        return try {
            val packageManager = context.packageManager
            val packageInfo =
                packageManager?.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            // SDK_INT > P means only API 29 and later read longVersionCode. API 28 itself falls
            // through to the older versionCode field.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // toInt keeps the low 32 bits of longVersionCode, which hold versionCode, and
                // drops the versionCodeMajor bits above them.
                packageInfo?.longVersionCode?.toInt() ?: 0
            } else {
                packageInfo?.versionCode ?: 0
            }
        } catch (e: Exception) {
            // Any exception, such as the package name not being found, yields 0. doInBackground
            // cannot tell this apart from an absent saved value.
            0
        }
    }

    /**
     * 版本检查的请求参数类
     * 实现 TaskParams 接口，用于标识版本检查请求
     */
    class VersionCheckRequest : TaskParams

    /**
     * 版本检查的响应数据类
     * 实现 TaskResult 接口
     */
    class VersionCheckResponse : TaskResult
}
