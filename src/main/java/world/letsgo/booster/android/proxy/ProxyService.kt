/*
 * Runs a VPN service that hosts a Falcon proxy engine, which is created in onCreate and driven
 * through the AIDL binder, whose start builds the JSON config. The engine calls back into the
 * service to open the tun interface, protect sockets, handle cache files and report state,
 * traffic, node and deal events. Each of these reports is posted to a handler and fanned out to
 * the remote callbacks under broadcastLock. The config field is shared: start fills it, and
 * NetworkChange replaces its client part and reapplies it while connected. Link_Period analytics
 * events report connection periods and summed traffic.
 */
package world.letsgo.booster.android.proxy

import app.core.util.DnsServers
import app.core.util.FileLogger
import app.proxy.notify.ProxyBroadcastTask
import app.proxy.notify.ProxyNotifier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.text.TextUtils

import com.google.firebase.analytics.FirebaseAnalytics

import com.crashlytics.android.Crashlytics

import io.reactivex.Observable

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import world.letsgo.booster.android.aidl.IProxyService
import world.letsgo.booster.android.aidl.IProxyServiceCallback
import world.prima.vpn.android.pro.R

import wsproxy.CacheOP
import wsproxy.CrashOP
import wsproxy.Falcon
import wsproxy.Logger
import wsproxy.Protector
import wsproxy.ProxyCallback
import wsproxy.TunController
import wsproxy.Wsproxy

class ProxyService : VpnService(), Protector, ProxyCallback, Logger, CacheOP, TunController,CrashOP {

    /**
     * Length of one traffic report window: 5 × 60 × 1000 = 300,000 ms. It is also the spacing
     * checked against lastFlowNotifyTime.
     */
    private val flowIntervalMs = 5 * 60 * 1000L

    /**
     * Time the current traffic window opened; 0 means no window is open, and the next traffic
     * update opens one.
     */
    private var trafficWindowStart: Long = 0L

    /**
     * Only the idle code is named here; onStateChanged uses the literals 1 connecting, 2
     * connected, 3 disconnecting and 4 disconnected.
     */
    object ServiceState {
        const val IDLE      = 0
    }

    private var timer: Timer? = null
    /**
     * Seconds counted by aliveTask since onCreate, written to preferences on each tick.
     */
    private var aliveSeconds: Long = 0L
    /**
     * True from a connected report until the next disconnected one; it decides whether the
     * disconnect sends a final Link_Period event.
     */
    private var connected: Boolean = false
    private var falcon: Falcon? = null
    /**
     * Tun interface returned by the builder in start; getAndroidTunFD hands over its descriptor.
     */
    private var tunFd: ParcelFileDescriptor? = null
    private var networkChange: NetworkChange? = null

    private var lastFlowNotifyTime: Long = 0L

    private var eventPrefs: SharedPreferences? = null
    private var aliveTimePrefs: SharedPreferences? = null

    /**
     * device comes from gid and user from rid in binder start, and both go into every Link_Period
     * event.
     */
    private var device: String? = null
    private var user: String? = null
    /**
     * Parsed from Falcon's linkInfo on connect, before a periodic report or after an update, and
     * cleared to null on disconnect.
     */
    private var remoteIp: String? = null
    private var localIp: String? = null

    /**
     * Reset to 0 after each Link_Period report and on disconnect.
     */
    private var txSinceReport: Long = 0
    private var rxSinceReport: Long = 0

    /**
     * Start of the currently reported period. It is set on connect and again after each report, so
     * each Length covers only the time since the previous report.
     */
    private var connectStartTime: Long = 0
    private var connectedDuration: Long = 0

    /**
     * A no-argument Handler uses the Looper of the thread that constructs the service, so tasks
     * posted to either handler run there in posting order.
     */
    private val mainHandler = Handler()
    /**
     * Last code from onStateChanged. getState returns it, onStateChanged uses it to skip repeated
     * transitions, and onTrafficUpdated uses it to suppress notifications.
     */
    private var state = ServiceState.IDLE
    /**
     * Held around every beginBroadcast/finishBroadcast pair, because RemoteCallbackList allows
     * only one broadcast at a time.
     */
    internal val broadcastLock = ReentrantLock()
    internal val callbacks = RemoteCallbackList<IProxyServiceCallback>()
    private val stateHandler = Handler()
    /**
     * Starts empty. Binder start puts account, server and client into it, and NetworkChange later
     * overwrites only client, so a network update reuses the last account and server.
     */
    private val config = JSONObject()
    /**
     * Key in the Service_event preferences; binder start writes it and NetworkChange reads it,
     * defaulting to true.
     */
    private val smartStreamKey = "is_smart_stream"
    /**
     * Scheduled in onCreate with delay 0 and period 1000 ms. Each tick adds one second and stores
     * the total, so the stored value tracks seconds since creation.
     */
    private var aliveTask = object : TimerTask() {
        override fun run() {
            aliveSeconds += 1
            aliveTimePrefs!!.edit().putLong("StartSericeConnTime", aliveSeconds).apply()
        }
    }

    /**
     * Only levels 0 through 4 reach Falcon, as a Long; other values are ignored, and nothing
     * happens while falcon is null.
     */
    fun applyLogLevel(level: Int) {
        if (level !in 0..4) return
        falcon?.setLogLevel(level.toLong())
    }

    private val binder = object : IProxyService.Stub() {
        override fun getState(): Int {
            return this@ProxyService.state
        }

        // RemoteCallbackList keeps each registered callback and drops it when its process dies.
        override fun registerCallback(cb: IProxyServiceCallback?) {
            callbacks.register(cb)
        }

        // Builds the full config from the arguments and saves the smart-routing choice. It then
        // starts Falcon or applies the config as an update, and posts the outcome to
        // ProxyBroadcastTask on the main handler.
        override fun start(
            isSmart: Boolean,
            address: String,
            gid: String,
            rid: String,
            hostname: String,
            path: String,
            country: String,
            lineVersion: String,
            isUpdate: Boolean
        ) {
            user = rid
            device = gid
            // Saved so that NetworkChange rebuilds the DNS list in the same mode.
            eventPrefs!!.edit().putBoolean(smartStreamKey, isSmart).apply()
            // Country last stored by onDealSucceed; it is cn until a report has stored one.
            val userCountry = eventPrefs!!.getString("user_current_country", "cn")
            FileLogger.enqueue("user country: $userCountry")
            var dns = arrayOf<String>()
            // Smart mode uses the device DNS servers if any are found, and otherwise a fixed pair
            // chosen by whether the country is cn. Global mode sends an empty dns array.
            if (isSmart) {
                FileLogger.enqueue("--- 智能分流")
                if (DnsServers.getDnsServers(this@ProxyService).isNotEmpty()) {
                    dns = DnsServers.getDnsServers(this@ProxyService)
                } else {
                    dns = if (userCountry.equals("cn")) arrayOf("223.5.5.5", "223.6.6.6") else arrayOf(
                            "9.9.9.9",
                            "208.67.222.222"
                    )
                    FileLogger.enqueue("gain local dns fail set default dns: " + Arrays.toString(dns))
                }
            } else {
                FileLogger.enqueue("--- 全局加速")
            }
            val dnsArray = JSONArray()
            for (d in dns) {
                dnsArray.put(d)
            }

            // Shape sent to Falcon: account {gid, rid}, server {nodes {list, version, country},
            // url {hostname, path}}, client {country, dns}.
            val account = JSONObject()
            account.put("gid", gid)
            account.put("rid", rid)
            val nodes = JSONObject()
            // address must be JSON object text. Anything else makes JSONObject throw here, before
            // the try below, so the caller gets the exception and no result is posted.
            nodes.put("list", JSONObject(address))
            nodes.put("version", lineVersion)
            nodes.put("country", country)
            val server = JSONObject()
            server.put("nodes", nodes)
            val wsUrl = JSONObject()
            wsUrl.put("hostname", hostname)
            wsUrl.put("path", path)
            server.put("url", wsUrl)
            val client = JSONObject()
            client.put("country", userCountry)
            client.put("dns", dnsArray)
            config.put("account", account)
            config.put("server", server)
            config.put("client", client)
            FileLogger.enqueue("is update $isUpdate config $config")
            // These Ref boxes carry the result, link info and error text to ProxyBroadcastTask;
            // they start as false, empty and empty.
            val result = Ref.ObjectRef<Boolean?>()
            result.element = false
            val linkInfo = Ref.ObjectRef<String?>()
            linkInfo.element = ""
            val exMsg = Ref.ObjectRef<String?>()
            exMsg.element = ""
            try {
                if (!isUpdate) {
                    // The safe call yields null when falcon is null, so the posted result is then
                    // null rather than false.
                    result.element = falcon?.start(config.toString())
                    FileLogger.enqueue("---StartConfig Result " + result.element)
                } else {

                    // applyConfig runs the update synchronously and, on success, also reports the
                    // finished period to analytics.
                    result.element = applyConfig(falcon, config)
                    FileLogger.enqueue("---UpdateConfig Result " + result.element)

                    // With no falcon, applyConfig returns null and this !! throws; the catch below
                    // turns that into false.
                    if (result.element!!) {
                        linkInfo.element = falcon?.linkInfo
                        FileLogger.log("---UpdateConfig Success linkInfo: " + linkInfo.element)
                    }
                }
            } catch (e: Exception) {
                exMsg.element = e.message
                FileLogger.enqueue("----------Start Exception: " + exMsg.element)
                result.element = false
            }
            // Posted on success and failure alike, so every start that gets past building the
            // config produces one result broadcast.
            mainHandler.post(ProxyBroadcastTask(this@ProxyService,isUpdate,result,linkInfo,exMsg))

        }

        override fun stop() {
            falcon?.stop()
        }

        override fun unregisterCallback(cb: IProxyServiceCallback?) {
            callbacks.unregister(cb)
        }

        override fun setLogLevel(level: Int) {
            applyLogLevel(level)
        }
    }

    /** Called by Android when the service is bound.
     *
     * Returns the VpnService system binder for [VpnService.SERVICE_INTERFACE] binds,
     * otherwise the service's own binder interface. */
    override fun onBind(intent: Intent): IBinder? {
        var bindRet: IBinder? = binder
        val action = intent.action
        if (action != null) {

            if (action == VpnService.SERVICE_INTERFACE) {
                bindRet = super.onBind(intent)
            }


        }

        return bindRet
    }


    override fun onCreate() {

        super.onCreate()
        val notifyAdaptor = ProxyNotifier(this@ProxyService)
        // Notification channels exist only from Android O; the channel is registered here before
        // any notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifyAdaptor.channel = NotificationChannel(notifyAdaptor.channelName, "SocksServerProxy", NotificationManager.IMPORTANCE_LOW)
            notifyAdaptor.channel!!.enableLights(true)
            notifyAdaptor.channel!!.setLightColor(Color.RED)
            notifyAdaptor.channel!!.setShowBadge(true)
            notifyAdaptor.notificationManager!!.createNotificationChannel(notifyAdaptor.channel)
        }

        // The preferences must be assigned before the timer starts, because aliveTask dereferences
        // aliveTimePrefs on its first tick at delay 0.
        eventPrefs = getSharedPreferences("Service_event", Context.MODE_PRIVATE)
        aliveTimePrefs = getSharedPreferences("Service_Alive_Time", Context.MODE_PRIVATE)
        timer = Timer()
        timer!!.schedule(aliveTask, 0, 1000)

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        val versionName = this.packageManager.getPackageInfo(this.packageName, 0).versionName
        // This local config shadows the shared field and carries only the client version, the
        // system and the tun file path into Falcon's constructor.
        val config = JSONObject()
        val clientInfo = JSONObject()
        clientInfo.put("version", versionName)
        clientInfo.put("system", "android")
        val tun = JSONObject()
        tun.put("file_path", filesDir.absolutePath)
        config.put("client", clientInfo)
        config.put("tun", tun)
        FileLogger.enqueue("createConfig: $config")

        falcon = Falcon(this, this, this, this, config.toString())

        falcon!!.setCrashCallback(this)

        // Falcon starts at info level; applyLogLevel can change it later through the binder.
        falcon!!.setLogLevel(Wsproxy.LogLevelInfo)

        falcon!!.setLogger(this)



        // NetworkChange keeps its own reference to falcon, so it must be built after falcon is
        // assigned.
        networkChange = NetworkChange(falcon!!)

        // The receiver gets connectivity broadcasts only; onDestroy unregisters it.
        this@ProxyService.registerReceiver(networkChange, filter)

    }

    /**
     * Rebuilds the client part of the shared config for the current network and reapplies the
     * whole config while Falcon reports connected.
     */
    inner class NetworkChange(private val falcon: Falcon?) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or any other action ends here, because a null action compares unequal.
            if (!intent?.action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return
            }
            var networkType = intent?.getIntExtra("networkType", -1) ?: -1
            // Changes reported for a VPN network, such as this service's own tunnel, are ignored.
            if (networkType == ConnectivityManager.TYPE_VPN) {
                FileLogger.enqueue("NetworkChange: 当前启用vpn")
                return
            }
            val connMgr = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mNetworkInfo = connMgr.activeNetworkInfo

            // Mobile maps to TYPE_MOBILE and Wi-Fi to TYPE_WIFI. Anything else, or no connected
            // network, maps to -1.
            if (mNetworkInfo != null && mNetworkInfo.isConnected) {
                val type = mNetworkInfo.type
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    networkType = ConnectivityManager.TYPE_MOBILE
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    networkType = ConnectivityManager.TYPE_WIFI
                } else {
                    networkType = -1
                }
            } else {
                networkType = -1
            }
            // Reads the same Service_event preferences as the service; smart mode defaults to true
            // if start never ran.
            val preferences = context.getSharedPreferences("Service_event", Context.MODE_PRIVATE)
            val managerCountry = preferences.getString("user_current_country", "cn")!!
            val isSmart = preferences.getBoolean(smartStreamKey, true)
            var dns = arrayOf<String>()
            // Same DNS choice as binder start; in global mode the list stays empty.
            if (isSmart) {
                if (DnsServers.getDnsServers(context).isNotEmpty()) {
                    dns = DnsServers.getDnsServers(context)
                } else {
                    dns = if (managerCountry == "cn") arrayOf("223.5.5.5", "223.6.6.6") else arrayOf("9.9.9.9", "208.67.222.222")
                }
            }
            FileLogger.enqueue("Local Dns: " + Arrays.toString(dns))
            val ary = JSONArray()
            for (d in dns) {
                ary.put(d)
            }
            val clientC = JSONObject()
            clientC.put("country", managerCountry)
            clientC.put("dns", ary)
            // Replaces only client; account and server remain from the last start, so before any
            // start the applied config has neither.
            config.put("client", clientC)
            // With no connected network, only a log line is written. Mobile and Wi-Fi reapply the
            // config only when Falcon's state is connected, and applyConfig's result is discarded.
            if (networkType == -1) {
                FileLogger.enqueue("NetworkChange: 当前无网络")

            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                FileLogger.enqueue("NetworkChange: 当前启用Mobile Net " + falcon?.state)
                if (falcon?.state=="connected") applyConfig(falcon, config)
            } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                FileLogger.enqueue("NetworkChange: 当前启用WiFi Net " + falcon?.state)
                if (falcon?.state=="connected") applyConfig(falcon, config)
            }
        }
    }

    /**
     * Logged at once, then forwarded on the main handler to every registered callback.
     */
    override fun onDealFailed(status: String, jsonStr: String) {

        FileLogger.enqueue("---------------onDealFailed $status $jsonStr")

        mainHandler.post(object : Runnable {
            override fun run() {

                // Traversal & invoke callbacks.
                broadcastLock.lock()

                // n counts the callbacks alive when the broadcast begins; a RemoteException from a
                // dead process is printed and the loop goes on.
                val n = callbacks.beginBroadcast()
                for (idx in 0 until n) {
                    val cb = callbacks.getBroadcastItem(idx)
                    try {
                        cb.onDealFailed(
                                status, jsonStr
                        )
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                }
                callbacks.finishBroadcast()

                broadcastLock.unlock()

            }
        })

    }

    override fun onDealSucceed(status: String, jsonStr: String) {

        FileLogger.enqueue("---------------onDealSucceed $status $jsonStr")

        mainHandler.post(object : Runnable {
            override fun run() {

                // The country is saved once per report, whether or not a callback is registered.
                // A report that is not JSON or has no location keeps the stored country.
                val json = try { JSONObject(jsonStr) } catch (e: JSONException) { JSONObject() }
                // A location object without a country gives an empty string from optString, and
                // that empty string is stored as the country.
                val country = json.optJSONObject("location")?.optString("country")
                if (country != null) eventPrefs!!.edit().putString("user_current_country", country).apply()

                // Traversal & invoke callbacks.
                broadcastLock.lock()

                val n = callbacks.beginBroadcast()
                for (idx in 0 until n) {
                    val cb = callbacks.getBroadcastItem(idx)
                    try {
                        cb.onDealSucceed(
                                status, jsonStr
                        )
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                }
                callbacks.finishBroadcast()

                broadcastLock.unlock()

            }
        })
    }

    /**
     * Clears the foreground notification, then unregisters the network receiver and cancels the
     * alive timer.
     */
    override fun onDestroy() {
        super.onDestroy()
        val notifyAdaptor = ProxyNotifier(this@ProxyService)
        notifyAdaptor.proxyService.stopForeground(true)
        notifyAdaptor.notificationManager!!.cancel(notifyAdaptor.notificationId)

        unregisterReceiver(networkChange)
        timer?.cancel()
    }

    /**
     * The node list from Falcon goes to each callback's saveNodeList; null is passed on as is.
     */
    override fun onNodeChanged(nodeList: String?) {
        FileLogger.enqueue("--------------onNodeChanged $nodeList")


        mainHandler.post(object : Runnable {
            override fun run() {

                // Traversal & invoke callbacks.
                broadcastLock.lock()

                val n = callbacks.beginBroadcast()
                for (idx in 0 until n) {
                    val cb = callbacks.getBroadcastItem(idx)
                    try {
                        cb.saveNodeList(
                            nodeList
                        )
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                }
                callbacks.finishBroadcast()

                broadcastLock.unlock()

            }
        })
    }

    /**
     * Android calls this when the VPN permission is revoked, and the engine is stopped in
     * response.
     */
    override fun onRevoke() {
        super.onRevoke()
        falcon?.stop()
    }

    /**
     * state changes at once on the calling thread, while callbacks, notifications and analytics
     * are posted to stateHandler. For example, connecting maps to 1.
     */
    override fun onStateChanged(current: String, old: String) {
        FileLogger.enqueue("----------onStateChanged $old -> $current")
        mainHandler.post(NoOpRunnable)

        // Maps the Falcon state name to the code reported to callbacks.
        val stateCode = when (current) {
            "disconnected" -> 4
            "connecting" -> 1
            "connected" -> 2
            "disconnecting" -> 3
            else -> ServiceState.IDLE
        }
        // A repeated name maps to the same code and is dropped, so callbacks see each change only
        // once.
        if (state != stateCode) {
            state = stateCode
            stateHandler.post(object : Runnable {
                override fun run() {

                    // Traversal & invoke callbacks.
                    broadcastLock.lock()

                    val n = callbacks.beginBroadcast()
                    for (idx in 0 until n) {
                        val cb = callbacks.getBroadcastItem(idx)
                        try {
                            // Each transition reports its own state, even when a later one has
                            // been set by the time this runs.
                            cb.stateChanged(stateCode)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                    // Notification and analytics steps run once per transition, whether or
                    // not a callback is registered.
                    if (stateCode == 1) {
                        // Code 1 puts the service in the foreground with a starting notification;
                        // codes 2 and 3 update that notification's title.
                        ProxyNotifier(this@ProxyService).startForeground()
                        ProxyNotifier(this@ProxyService).show(applicationContext.getString(R.string.Notification_title_starting),"")
                    } else if (stateCode == 2) {

                        ProxyNotifier(this@ProxyService).show(applicationContext.getString(R.string.Notification_title_connected),"")
                        connected = true
                        // Link info is JSON in which location.ip is the local address and
                        // remote.ip the remote one; an empty or null string skips parsing.
                        val linkInfoStr: String? = falcon?.linkInfo
                        if (!TextUtils.isEmpty(linkInfoStr)) {
                            val linkInfoJ = JSONObject(linkInfoStr!!)
                            val locationJ = linkInfoJ.optJSONObject("location")
                            if (locationJ != null)localIp = locationJ.optString("ip")
                            val remoteJ = linkInfoJ.optJSONObject("remote")
                            if (remoteJ != null)remoteIp = remoteJ.optString("ip")
                        }
                        //Firebase
                        var bd = Bundle()
                        bd.putString("User",user)
                        bd.putString("Device",device)
                        bd.putString("Remote",remoteIp)
                        bd.putString("Local",localIp)
                        // The connect event carries zero traffic and zero length; the period it
                        // opens starts at connectStartTime, set below.
                        bd.putLong("txRate", 0L)
                        bd.putLong("rxRate", 0L)
                        bd.putLong("Length", 0L)
                        bd.putLong("Stamp",System.currentTimeMillis())
                        FirebaseAnalytics.getInstance(this@ProxyService).logEvent("Link_Period",bd)
                        connectStartTime = System.currentTimeMillis()

                    } else if (stateCode == 3) {
                        ProxyNotifier(this@ProxyService).show(applicationContext.getString(R.string.Notification_title_stopping),"")
                    } else if (stateCode == 4) {

                        val notifyAdaptor = ProxyNotifier(this@ProxyService)


                        notifyAdaptor.proxyService.stopForeground(true)
                        notifyAdaptor.notificationManager!!.cancel(notifyAdaptor.notificationId)
                        // Only a session that reached connected is reported; a failed connect goes
                        // straight to the resets. For example, connectStartTime 10,000 and a
                        // disconnect at 70,000 give Length 60,000.
                        if (connected) {
                        // 发送连接时长
                        var bd = Bundle()
                        connectedDuration = System.currentTimeMillis() - connectStartTime
                        bd.putString("User",user)
                        bd.putString("Device",device)
                        bd.putString("Remote",remoteIp)
                        bd.putString("Local",localIp)
                        bd.putLong("Stamp",System.currentTimeMillis())
                        bd.putLong("txRate", txSinceReport)
                        bd.putLong("rxRate", rxSinceReport)
                        bd.putLong("Length", connectedDuration)

                        FirebaseAnalytics.getInstance(this@ProxyService).logEvent("Link_Period",bd)
                        }
                        // These resets clear the IPs, sums and timing, so the next connect starts
                        // fresh.
                        connectStartTime = 0L
                        remoteIp = null
                        localIp = null
                        rxSinceReport = 0L
                        txSinceReport = 0L
                        connectedDuration = 0L
                        connected = false
                    }

                    callbacks.finishBroadcast()

                    broadcastLock.unlock()

                }
            })
        }

    }

    /**
     * txSinceReport and rxSinceReport hold the sum of the per-update values since the last
     * Link_Period report.
     */
    override fun onTrafficUpdated(
            txRateIn: Long, rxRateIn: Long, txDelta: Long, rxDelta: Long
    ) {
        // Callbacks get the four raw values on stateHandler, while the sums below are updated on
        // the calling thread.
        stateHandler.post(object : Runnable {

            override fun run() {
                broadcastLock.lock()
                val n = callbacks.beginBroadcast()
                for (idx in 0 until n) {
                    val cb = callbacks.getBroadcastItem(idx)
                    try {
                        cb.trafficUpdated(
                                txRateIn, rxRateIn, txDelta, rxDelta
                        )
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                }
                callbacks.finishBroadcast()
                broadcastLock.unlock()
            }
        })


        // 更新累计流量
        txSinceReport = txSinceReport.plus(txRateIn)
        // Both sums add the rate arguments, not the deltas.
        rxSinceReport = rxSinceReport.plus(rxRateIn)

        if (trafficWindowStart == 0L) trafficWindowStart = System.currentTimeMillis()

        // Once more than 300,000 ms have passed, the sums are reported and the window restarts.
        // Example: 2048 per update once a second for 301 updates gives txSinceReport 616,448. Length
        // counts from connectStartTime, not from the window start.
        if (System.currentTimeMillis() - trafficWindowStart > flowIntervalMs) {
            // IPs not captured at connect time are filled from the current link info before the
            // report.
            if (remoteIp == null || localIp == null) {
                var linkInfo: String? = falcon?.linkInfo
                if (!TextUtils.isEmpty(linkInfo)) {
                    var linkInfoJ: JSONObject = JSONObject(linkInfo)
                    var locationJ: JSONObject? = linkInfoJ.optJSONObject("location")
                    if (locationJ != null) {
                        localIp = locationJ.optString("ip")
                    }
                    var remoteJ: JSONObject? = linkInfoJ.optJSONObject("remote")
                    if (remoteJ != null) {
                        remoteIp = remoteJ.optString("ip")
                    }
                }
            }
            var bd = Bundle()
            bd.putString("User",user)
            bd.putString("Device",device)
            bd.putString("Remote",remoteIp)
            bd.putString("Local",localIp)
            bd.putLong("txRate", txSinceReport)
            bd.putLong("rxRate", rxSinceReport)
            bd.putLong("Length", System.currentTimeMillis() - connectStartTime)
            bd.putLong("Stamp",System.currentTimeMillis())
            FirebaseAnalytics.getInstance(this).logEvent("Link_Period",bd)
            // Restarting connectStartTime makes the next Length cover only the time since this
            // report.
            connectStartTime =System.currentTimeMillis()
            rxSinceReport = 0L
            txSinceReport = 0L
            trafficWindowStart = 0L

        }

        // Restamped at most once per 300,000 ms.
        if (lastFlowNotifyTime == 0L || System.currentTimeMillis() - lastFlowNotifyTime > flowIntervalMs) {

            lastFlowNotifyTime = System.currentTimeMillis()
        }

        // The notification shows the current rates formatted by formatBytes; for example, 1536
        // becomes 1.5 KB.
        val strUpload = getString(R.string.notification_flow_up).format(formatBytes(txRateIn));
        val strDownload = getString(R.string.notification_flow_donw).format(formatBytes(rxRateIn));
        val title = getString(R.string.Notification_title_connected)
        // 更新通知栏
        if (state == ServiceState.IDLE) return;
        if (state == 4) return;

        ProxyNotifier(this).show(title, "$strUpload $strDownload")

    }

    /**
     * VpnService.protect keeps the socket's traffic off the tunnel, so the engine's own
     * connections do not loop through it.
     */
    override fun protectFd(fd: Int): Boolean {
        return protect(fd)
    }

    override fun localAddr(): String {
        return ""
    }


    override fun getAndroidTunFD(): Long {
        return if (tunFd != null) {
            // detachFd hands ownership of the descriptor to the caller; -1 means no tunnel has
            // been established.
            tunFd!!.detachFd().toLong()
        } else -1
    }

    // 格式化字节大小
    fun formatBytes(bytes: Long): String {
        // Zero and negative sizes print 0 B, which also keeps log10 away from values that are not
        // positive.
        if (bytes <= 0) return "0 B"

        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // digitGroups is floor(log base 1024). For example, 1536 gives 1.06, so 1 and 1.5 KB; 1023
        // gives 0, so 1,023 B.
        val digitGroups = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt()

        // Sizes of 1024^5 bytes and above stay in TB; for example, 2^50 bytes prints 1,024 TB.
        return if (digitGroups > 4) {
            val value = bytes / Math.pow(1024.0, 4.0)
            "${DecimalFormat("#,##0.#").format(value)} ${units[4]}"
        } else {
            // The pattern groups thousands and keeps at most one decimal digit.
            val value = bytes / Math.pow(1024.0, digitGroups.toDouble())
            "${DecimalFormat("#,##0.#").format(value)} ${units[digitGroups]}"
        }
    }

    /**
     * Reads a file under filesDir in full, 1024 bytes at a time; any failure, such as a missing
     * file, returns null.
     */
    override fun readCache(fileName: String): ByteArray? {
        var content: ByteArray? = null
        try {
            val sBuilder = ByteArrayOutputStream()
            val filePath = this.filesDir.absolutePath + File.separator + fileName
            val inputStream = FileInputStream(filePath)
            val buffer = ByteArray(1024)
            var count = inputStream.read(buffer)
            // read returns -1 at end of file, which ends the loop.
            while (count > 0) {
                sBuilder.write(buffer, 0, count)
                count = inputStream.read(buffer)
            }
            inputStream.close()
            content = sBuilder.toByteArray()
        } catch (ex: Exception) {
        }

        // Logs null for a failed read and ok otherwise, including for an empty file.
        FileLogger.enqueue("readCache: $fileName is " + if (content == null) content else "ok")
        return content
    }

    /**
     * FileOutputStream creates or truncates the file before the null check, so a null value leaves
     * an empty file with rt false. Exceptions only show as rt false in the log.
     */
    override fun saveCache(fileName: String, value: ByteArray?) {
        var rt = false
        try {
            val filePath = this@ProxyService.filesDir.absolutePath + File.separator + fileName
            FileOutputStream(filePath).use { outputStream ->
                if (value != null) {
                    outputStream.write(value)
                    rt = true
                }
            }
        } catch (ex: Exception) {
        }

        FileLogger.enqueue("saveCache: fn: $fileName rt: $rt")
    }

    /**
     * Builds the tunnel with the address as a /24, one DNS server, a default IPv4 route and MTU
     * 1500. establish returns null when the app lacks VPN permission; that case and any exception,
     * such as a null address, return false.
     */
    override fun start(address: String?, dns: String?): Boolean {
        var isOK = false
        try {
            FileLogger.enqueue("---------------VPNSTART")
            val builder = Builder()
            tunFd = builder.addAddress(address!!, 24).addDnsServer(dns)
                    .addRoute("0.0.0.0", 0)
                    .setMtu(1500).establish()
            if (tunFd != null) {
                isOK = true
            }
        } catch (ex: Exception) {
            FileLogger.enqueue("VPNSTART failed: $ex")
        }

        return isOK
    }

    /**
     * Only logs and reports success.
     */
    override fun stop(): Boolean {
        FileLogger.enqueue("--------------------stop");
        return true
    }



    override fun read(length: Long): ByteArray? {

        return null
    }

    override fun write(buffer: ByteArray?, length: Long) {


    }

    /**
     * Logs the bytes as UTF-8 and reports the full length as written, or 0 for null.
     */
    override fun write(data: ByteArray?): Long {
        if (data != null) {
            FileLogger.enqueue("wsP: " + String(data, Charsets.UTF_8))
        }
        return if (data != null) data.size.toLong() else 0
    }

    override fun callback(line: String?) {
        // Null or empty lines are skipped. Other lines go to the Crashlytics log, and the forced
        // exception then records a non-fatal report that carries them.
        if (!TextUtils.isEmpty(line)){
            try {
                Crashlytics.getInstance().core.log(line)
                // Deliberate ArithmeticException so the catch below reports it.
                val forcedFailure = 1 / 0
            }catch (ex:java.lang.Exception){
                Crashlytics.logException(ex)
            }

        }
    }

    /**
     * Returns Falcon's update result: true, false on failure, or null when falcon is null. On
     * success, the period before the update is reported as Link_Period and a new traffic window
     * starts, as in the periodic report.
     */
    fun applyConfig(falcon: Falcon?, config: JSONObject): Boolean? {


        val result = Ref.ObjectRef<Boolean?>()
        result.element = false

        // Runs the config update through UpdateCallback, which stores its outcome in result.
        val source = ConfigSource(config)
        // With no scheduler, subscribe runs ConfigSource on this thread, and UpdateCallback
        // accepts the config before subscribe returns, so result is already set when it is checked
        // below.
        Observable.create(source).subscribe(UpdateCallback<JSONObject>(result, falcon))

        if (result.element == true) {
            var linkInfo: String? = this.falcon?.linkInfo
            if (!TextUtils.isEmpty(linkInfo)) {
                var linkInfoJ: JSONObject = JSONObject(linkInfo)
                var locationJ: JSONObject? = linkInfoJ.optJSONObject("location")
                if (locationJ != null) {
                    localIp = locationJ.optString("ip")
                }
                var remoteJ: JSONObject? = linkInfoJ.optJSONObject("remote")
                if (remoteJ != null) {
                    remoteIp = remoteJ.optString("ip")
                }
            }
            var bd = Bundle()
            bd.putString("User",user)
            bd.putString("Device",device)
            bd.putString("Remote",remoteIp)
            bd.putString("Local",localIp)
            bd.putLong("txRate", txSinceReport)
            bd.putLong("rxRate", rxSinceReport)
            bd.putLong("Length", System.currentTimeMillis() - connectStartTime)
            bd.putLong("Stamp",System.currentTimeMillis())
            FirebaseAnalytics.getInstance(this).logEvent("Link_Period",bd)
            connectStartTime =System.currentTimeMillis()
            rxSinceReport = 0L
            txSinceReport = 0L
            trafficWindowStart = 0L

        }
        return result.element
    }
}
