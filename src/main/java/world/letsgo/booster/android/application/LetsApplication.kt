/*
 * Sets up the process-wide application object and keeps static references to itself, its shared
 * preferences and the API agent, with the gid and rid identifiers held in preferences. At startup
 * it stores a random id once, then starts crash reporting and analytics under the gid. Only in the
 * main process does it build a JSON config from system, client and user data and create the
 * Falconapi agent, passing itself in for the storage and crash-callback roles. Hosts reach the
 * agent through configureApiHosts, first from built-in lists and again from the remote-config
 * "ip_api" value once a fetch succeeds.
 */
package world.letsgo.booster.android.application

import app.core.util.DeviceInfo
import app.core.util.FileLogger
import app.core.util.NotificationHelper

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.LocaleList
import android.os.Process
import android.text.TextUtils

import androidx.multidex.MultiDex

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import falconapi.ApiAgent
import falconapi.CrashCb
import falconapi.Falconapi
import falconapi.Logger
import falconapi.PersistentStorageOP

import io.fabric.sdk.android.Fabric

import io.intercom.android.sdk.Intercom

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import world.prima.vpn.android.pro.R

/**
 * Serves as the agent's persistent store through isExist, read and write over one file in
 * filesDir, and as its crash callback through callback.
 */
class LetsApplication : Application(), PersistentStorageOP, CrashCb {
    var initialized = false
    var isConnected = false

    /**
     * Writes through the static prefs set in attachBaseContext, so a call before that throws on
     * the !!. apply() commits in the background.
     */
    fun setRid(rid: Long) {
        prefs!!.edit().putLong("rid", rid).apply()
    }
    /**
     * Reports the store as present even before write has created the file; in that case read
     * returns null.
     */
    override fun isExist(): Boolean {
        return true
    }

    /**
     * Returns the whole config file as bytes. Any failure, such as a missing file, returns null
     * instead of throwing.
     */
    override fun read(): ByteArray? {
        try {
            var ret = ""

            val filePath = filesDir.absolutePath + File.separator + CUSTOM_CONFIG_FILE_NAME

            val fp = FileInputStream(filePath)
            val bs = ByteArray(1024)
            var len = fp.read(bs)
            val sb = ByteArrayOutputStream()
            // read gives -1 at end of stream, which ends the loop; for example, a 2500-byte file
            // is copied as chunks of 1024, 1024 and 452 bytes.
            while (len > 0) {
                sb.write(bs, 0, len)
                len = fp.read(bs)
            }
            fp.close()

            ret = sb.toString(Charsets.UTF_8.name())

            return ret.toByteArray(Charsets.UTF_8)

        } catch (e: Exception) {

        }

        return null
    }

    /**
     * Replaces the file with the given bytes and returns their count. Null input writes nothing
     * and returns 0, and so does any exception.
     */
    override fun write(bs: ByteArray?): Long {
        try {
            val filePath = filesDir.absolutePath + File.separator + CUSTOM_CONFIG_FILE_NAME
            if (bs != null) {
                val fp = FileOutputStream(filePath)
                fp.use { it.write(bs) }
                return bs.size.toLong()
            }
        } catch (e: Exception) {

        }

        return 0L
    }

    /**
     * Returns 0 while no rid has been stored.
     */
    val rid: Long
        get() = prefs!!.getLong("rid", 0L)

    fun setGid(gid: Long) {
        prefs!!.edit().putLong("gid", gid).apply()
    }

    val gid: Long
        get() = prefs!!.getLong("gid", 0L)

    /**
     * Takes the agent's log output as UTF-8 bytes and queues it to FileLogger with LOG_PREFIX. The
     * result counts characters of the decoded text, so a two-byte "é" counts as 1.
     */
    class ApiLogger : Logger {
        override fun write(bytes: ByteArray?): Long {
            if (bytes == null) {
                return 0L
            }

            val log = String(bytes, Charsets.UTF_8)
            FileLogger.enqueue("${LOG_PREFIX}${log}")
            return log.length.toLong()
        }
    }
    /**
     * Builds {"hostnames":{"init":…,"purchase":…,"general":…}}, where each entry pairs a fixed
     * hostname with the given IP list, and hands it to warmAPI. When apiAgent has not been
     * created, as in a non-main process, it only logs.
     */
    fun configureApiHosts(initIps: JSONArray, purchaseIps: JSONArray, generalIps: JSONArray) {
        apiAgent?.let {
            val apiConfig = JSONObject()
            apiConfig.put("init",
                JSONObject().put("hostname", "api-init.example").put("ips", initIps))
            apiConfig.put("purchase",
                JSONObject().put("hostname", "api-purchase.example").put("ips", purchaseIps))
            apiConfig.put("general",
                JSONObject().put("hostname", "api-general.example").put("ips", generalIps))
            val apiConfOuter = JSONObject()
            apiConfOuter.put("hostnames", apiConfig)

            FileLogger.log("apiConfig: $apiConfOuter")
            val warmAPIResult = it.warmAPI(apiConfOuter.toString())
            FileLogger.enqueue("warmapi result $warmAPIResult")
        }?: run {
            FileLogger.enqueue("apiAgent is null, init fail")
        }
    }

    /**
     * Sets instance and prefs before onCreate, so the gid and rid accessors work from onCreate
     * onward. MultiDex.install runs right after super so that classes in secondary dex files can
     * load.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        instance = this
        prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
    }

    override fun onCreate() {
        super.onCreate()

        val prefs = instance?.getSharedPreferences(
            "Lets_events", Context.MODE_PRIVATE)
        val loginStamp:String? = prefs?.getString("user_login_time_stamp", "")
        // Runs on the first launch, and again whenever the stored value is empty; a null from
        // missing prefs also counts as empty.
        if(TextUtils.isEmpty(loginStamp)) {
            try {
                if(File(filesDir, LOG_FILE_NAME).exists()) {
                    deleteFile(LOG_FILE_NAME)
                }
                // Encodes 20 random bytes as 40 uppercase hex characters, high nibble first. For
                // byte -89 (0xA7), -89 shr 4 = -6 and then and 0x0f = 10 gives 'A', and -89 and
                // 0x0f = 7 gives '7'; the mask removes the sign extension of negative bytes.
                val userLoginId = try {
                    val sr = SecureRandom.getInstance("SHA1PRNG")
                    val randomSeed = ByteArray(20)
                    sr.nextBytes(randomSeed)
                    val hexString = StringBuffer(randomSeed.size * 2)
                    val hexChars = "0123456789ABCDEF"
                    for (i in randomSeed.indices) {
                        val b = randomSeed[i]
                        hexString.append(hexChars[(b.toInt() shr 4) and 0x0f])
                        hexString.append(hexChars[b.toInt() and 0x0f])
                    }
                    hexString.toString()
                } catch (codeException: Exception) {
                    // If the generator cannot be obtained, the message text is stored instead, and
                    // it becomes "null" when absent. The key is therefore never left empty, and
                    // this block does not run again.
                    codeException.message.toString()
                }
                if(instance != null) {
                    instance!!.getSharedPreferences(
                        "Lets_events", Context.MODE_PRIVATE)
                        .edit()
                        .putString("user_login_time_stamp", userLoginId)
                        .apply()
                }
            } catch (e: Exception) {
            }
        }
        // Both crash reporting and analytics identify the user by gid, which is 0 until setGid has
        // stored a value.
        Fabric.with(this, Crashlytics())
        Crashlytics.setUserIdentifier(gid.toString())

        FirebaseAnalytics.getInstance(this).setUserId(gid.toString())

        NotificationHelper.initChannel(applicationContext)

        initSdks()
    }

    /**
     * Finds this process's name by matching its pid among the running processes. If nothing
     * matches, processName stays empty, isMainProcess is false, and no agent or remote config is
     * set up.
     */
    fun initSdks() {
        val processId =  Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName = ""
        val appProcessInfoList = activityManager.runningAppProcesses
        appProcessInfoList?.let {
            for(pInfo in it) {
                if(pInfo.pid == processId) {
                    processName = pInfo.processName
                }
            }
        }
        val isMainProcess = packageName == processName

        FileLogger.log(LOG_TAG, "AppInit pid:", Process.myPid(), "uid:", Process.myUid(), "isMainProcess:", isMainProcess)
        FileLogger.init(applicationContext)

        if (isMainProcess) {
            // Stays "0" when the package lookup throws NameNotFoundException.
            var versionName: String? = "0"
            Intercom.initialize(this,
                "INTERCOM_API_KEY", "INTERCOM_APP_ID")

            val apiAgentConfig = JSONObject()
            val systemConf = JSONObject()
            systemConf.put("version", Build.VERSION.RELEASE)
            // Gives a value like "en_US". From API 24 it is taken from the first entry of the
            // default LocaleList, and before that from Locale.getDefault().
            systemConf.put("language",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) LocaleList.getDefault().get(0)
                    .language + "_" + LocaleList.getDefault().get(0).country
                else Locale.getDefault().language + "_" + Locale.getDefault().country
            )
            systemConf.put("platform", "android")
            systemConf.put("brand", DeviceInfo().brand)

            try {
                val packageManager = packageManager
                if (packageManager != null) {
                    val info = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_META_DATA)
                    versionName = info.versionName
                }
            } catch (e: PackageManager.NameNotFoundException) {
                versionName = "0"
            }
            val client = JSONObject()
            client.put("version", versionName)
            client.put("package", instance!!.packageName)

            val user = JSONObject()
            // The ids are sent as strings, and each is "0" when none is stored.
            user.put("gid", gid.toString())
            user.put("rid", rid.toString())
            apiAgentConfig.put("system", systemConf)
            apiAgentConfig.put("client", client)
            apiAgentConfig.put("user", user)
            FileLogger.enqueue("init ag: $apiAgentConfig")

            // this is passed twice because the class implements both PersistentStorageOP and
            // CrashCb, so the agent can reach the read/write store and callback.
            apiAgent = Falconapi.newApiAgent(
                apiAgentConfig.toString(),
                LetsApplication.ApiLogger(),
                this,
                this
            )

            // put(0, …) fills index 0, so each list holds one address; purchase and general share
            // the same one. They are applied right away, so the agent has hosts before any remote
            // config arrives.
            val initIps = JSONArray()
            initIps.put(0, "203.0.113.10")
            val purchaseIps = JSONArray()
            purchaseIps.put(0, "203.0.113.20")
            val generalIps = JSONArray()
            generalIps.put(0, "203.0.113.20")
            configureApiHosts(initIps, purchaseIps,generalIps)

            try {
                FileLogger.enqueue("Current VersionName ${packageManager.getPackageInfo(packageName, 0).versionName}")
            } catch (ex: Exception) {
                FileLogger.enqueue("Unexpected Exception caught: $ex")
            }

            try {
                val firebaseRemoteConf = FirebaseRemoteConfig.getInstance()
                firebaseRemoteConf.setConfigSettingsAsync(
                    FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(1800 /*sec, 30 min*/)
                        .build()
                )
                // Loads local defaults from the XML resource, so getString has values to return
                // before a fetch has succeeded.
                firebaseRemoteConf.setDefaultsAsync(R.xml.firebase_remote_config)
                firebaseRemoteConf.fetchAndActivate().addOnCompleteListener(object : OnCompleteListener<Boolean> {
                    override fun onComplete(task: Task<Boolean>) {
                        if (task.isSuccessful) {
                            // Expects JSON such as {"init":[…],"purchase":[…],"general":[…]}.
                            val ipApiSettingsStr = firebaseRemoteConf.getString("ip_api");
                            FileLogger.enqueue("FireBase RemoteConfig fetch ok $ipApiSettingsStr")
                            if (!TextUtils.isEmpty(ipApiSettingsStr)) {
                                try {
                                    val jsonObj = JSONObject(ipApiSettingsStr)
                                    val initDomainIps = jsonObj.optJSONArray("init")
                                    val purchaseDomainIps = jsonObj.optJSONArray("purchase")
                                    val generalDomainIps = jsonObj.optJSONArray("general")

                                    // optJSONArray returns null when a key is missing or not an
                                    // array. Any such null skips the update, and the hosts set
                                    // earlier remain in use.
                                    if (initDomainIps != null
                                        && purchaseDomainIps != null
                                        && generalDomainIps != null) {
                                        configureApiHosts(initDomainIps, purchaseDomainIps, generalDomainIps)
                                    }
                                } catch (e: JSONException) {
                                    // The listener may run after the outer try has returned, so
                                    // a value that is not JSON is caught here; the hosts stay.
                                    FileLogger.enqueue("firebase remoteConfig init e: $e")
                                }
                            }
                        } else {
                            FileLogger.enqueue("FireBase RemoteConfig fetch fail")
                        }
                    }
                })
            } catch (e: Exception) {
                FileLogger.enqueue("firebase remoteConfig init e: $e")
            }
        }
    }
    /**
     * Ignores null or empty messages and queues every other message to the log with a prefix.
     */
    override fun callback(msg: String?) {
        if (TextUtils.isEmpty(msg)) {
            return
        }

        FileLogger.enqueue("ag cB: $msg")
    }

    companion object {
        private const val LOG_TAG = "App"
        private const val LOG_FILE_NAME = "lets.log"
        private const val CUSTOM_CONFIG_FILE_NAME = "apiAgent.txt"
        private const val LOG_PREFIX = "A-log: "

        /**
         * prefs and instance are set in attachBaseContext. apiAgent is set only by initSdks in the
         * main process and stays null in any other process.
         */
        private var prefs: SharedPreferences? = null
        var apiAgent: ApiAgent? = null
        @JvmField
        var instance: LetsApplication? = null
    }
}
