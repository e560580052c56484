/*
 * Starts an APK download through the system DownloadManager, or opens the package installer at
 * once when the app's external downloads directory already holds that file with the expected MD5.
 * A shared instance from getInstance keeps the cached DownloadManager, the id of the last enqueued
 * download and a map from download ids to paths. startDownload checks the download service and the
 * file name, cancels any earlier download, checks the cached copy and only then enqueues. It
 * answers -3, -2 or -1 for its early exits and the new download id otherwise.
 */
package app.core.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.LongSparseArray
import androidx.core.content.FileProvider
import java.io.File

class ApkDownloader {

    companion object {
        private var instance: ApkDownloader? = null

        /**
         * Double-checked creation under the class lock; setInstance can later swap or clear the
         * shared object, and peekInstance reads it without creating one.
         */
        fun getInstance(): ApkDownloader {
            if (instance == null) {
                synchronized(ApkDownloader::class) {
                    if (instance == null) {
                        instance = ApkDownloader()
                    }
                }
            }
            return instance!!
        }

        fun peekInstance() = instance

        fun setInstance(d: ApkDownloader?) {
            instance = d
        }
    }

    /**
     * Cached by getDownloadManager from the application context, so it does not keep an activity
     * alive.
     */
    var downloadManager: DownloadManager? = null
    /**
     * 0 means nothing has been enqueued yet; otherwise it is the id the previous startDownload got
     * back, which the next call cancels.
     */
    var downloadId = 0L
    /**
     * Download id to absolute destination path, filled when a request is enqueued.
     */
    var downloadPaths = LongSparseArray<String>()

    fun getDownloadManager(context: Context): DownloadManager {
        if (downloadManager == null) {
            synchronized(ApkDownloader::class) {
                if (downloadManager == null) {
                    downloadManager = context.applicationContext.getSystemService(
                        Context.DOWNLOAD_SERVICE
                    ) as DownloadManager
                }
            }
        }
        return downloadManager!!
    }

    /**
     * 下载
     */
    fun startDownload(
        context: Context,
        // 下载地址
        url: String,
        apkName: String,
        apkMd5: String,
        apkDesc: String
    ): Long {
        // 检查下载管理器可用状态
        val available: Boolean = try {
            // Throws when the downloads provider package is not installed; the catch below then
            // treats the service as unavailable.
            val state: Int = context.applicationContext.packageManager.getApplicationEnabledSetting(
                "com.android.providers.downloads"
            )
            val offline: Boolean = (
                    state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                            || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                    )
            !offline
        } catch (e: Exception) {
            false
        }
        if (!available) return -3L
        // Rejects a name that resolves outside the downloads directory, e.g. "../a.apk", before
        // any file is touched.
        if (!isInsideDir(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName)) return -2L
        /*
         * 如有进行中的下载, 先取消
         */
        if (downloadId != 0L) {
            FileLogger.enqueue("downLoading... $downloadId")
            // Cancels the earlier download; DownloadManager also deletes its partly written file.
            val removedCount = getDownloadManager(context).remove(downloadId)
            FileLogger.enqueue("downLoading... cancel $removedCount")
        }
        // 归档目录
        val file = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            apkName
        )
        /**
         * 判断 [file] 是否已下载
         * false: 已下载且校验通过, 直接安装, 不再下载
         */
        var filesDownloaded = false
        val hasCache: Boolean = file.exists()
        var curMd5: String? = null
        if (hasCache) {
            // 文件存在
            curMd5 = FileMd5().computeMd5(file)
        }
        if (hasCache && curMd5 != null) {
            // 校验文件md5
            if (("" != apkMd5) && apkMd5 == curMd5) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    val i = Intent("android.intent.action.VIEW")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try {
                        val contentUri: Uri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider", file
                        )
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        i.setDataAndType(contentUri, "application/vnd.android.package-archive")
                        context.startActivity(i)
                    } catch (e: Exception) {
                        // The installer could not be opened: the caller falls back to the browser.
                        return -2L
                    }
                } else {
                    val uri = Uri.parse("file://$file")
                    val i = Intent("android.intent.action.VIEW").setDataAndType(
                        uri, "application/vnd.android.package-archive"
                    )
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(i)
                }
            } else {
                file.delete()
                filesDownloaded = true
            }
        } else filesDownloaded = true // 待下载
        // Here false means the cached APK passed the check and the installer was opened, so no
        // download is made.
        if (!filesDownloaded) return -1L
        /*
         * 外部存储已挂载且目录可用时才下载
         */
        val dirType = Environment.DIRECTORY_DOWNLOADS
        val dir: File? = context.getExternalFilesDir(dirType)
        // Writes to the same File(dir, apkName) that the cache check reads, so the next call for
        // this name finds the finished file.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED && null != dir) {
            // 可以下载
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                setVisibleInDownloadsUi(true)
                setDestinationUri(Uri.fromFile(File(dir, apkName)))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setAllowedOverRoaming(true)
                setTitle(apkName)
                setDescription(apkDesc)
                setMimeType("application/vnd.android.package-archive")
            }
            try {
                downloadId = getDownloadManager(context).enqueue(request)
                FileLogger.enqueue("downLoading... beginId $downloadId")
                downloadPaths.put(downloadId, File(dir, apkName).absolutePath)
            } catch (e: Exception) {
                // The download service refused the request, as when it is disabled.
                return -3L
            }
            // 返回下载序列
            return downloadId
        }
        return -2L // 外部存储不可用
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first; the appended separator keeps
     * a sibling such as "Downloads2" out, and a name resolving to the directory itself fails.
     */
    private fun isInsideDir(dir: File?, name: String): Boolean {
        return try {
            val base = (dir ?: File("")).canonicalFile
            val target = File(dir, name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

}
