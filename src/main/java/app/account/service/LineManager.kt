package app.account.service

import account.remote.NodeListFetcher
import app.account.storage.LineCache
import app.core.util.FileLogger
import app.lineselect.model.LineBean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Factory and behavior for managing line (node list) local caching,
 * delegating persistence to a local cache (`getLineLocalDataSource`)
 * and remote fetch to `getLineRemoteDataSource`.
 */
class LineManager(
    private val localDataSource: LineCache,
    private val remoteDataSource: NodeListFetcher,
) : LineStore {
    /**
     * Set by markExpired and cleared by the next requestLines, so one mark forces exactly one
     * remote fetch.
     */
    private var expired = false

    /**
     * Request line/node information. If marked expired, fetch from remote
     * (falling back to the local cache when the remote answers "304");
     * otherwise read the local cache.
     */
    fun requestLines(token: String?, callBack: LineStore.LineCallback) {
        if (expired) {
            // Cleared before the fetch starts, so the flag is not left set even if the remote
            // request fails.
            expired = false
            // If the remote answers with message "304", this callback reads the local cache
            // instead.
            val lineCallback = LineRetryCallback(this, callBack, token)
            remoteDataSource.fetchNodeList(token, lineCallback)
        } else {
            fetchLines(token, callBack)
        }
    }

    /**
     * Return the local node-list version saved in the local cache (empty string if not present).
     */
    fun getVersion(): String {
        var version = ""
        val data = localDataSource.get(localDataSource.cacheKey).first
        // Any parse failure is swallowed and gives an empty string, the same as a missing cache
        // entry.
        try {
            if (data != null) {
                val json = JSONObject(data)
                version = json.optString("version", "")
            }
        } catch (_: Exception) {
        }
        return version
    }

    /**
     * Mark the local cache as expired so subsequent requests will refresh from remote.
     */
    fun markExpired() {
        expired = true
    }

    override fun save(json: String) {
        localDataSource.save(json)
    }

    /**
     * Builds a LineBean from the cached list. A missing cache entry or an empty "list" gives
     * onError(-40, "Not Found"). A JSONException is logged and then gives the same
     * onError.
     */
    fun fetchLines(token: String?, callBack: LineStore.LineCallback) {
        val cacheData = localDataSource.get(localDataSource.cacheKey)
        val lineBean = LineBean()
        if (cacheData.first != null) {
            try {
                val nodeJson = JSONObject(cacheData.first!!)
                val version = nodeJson.optString("version", "")
                val array: JSONArray? = nodeJson.optJSONArray("list")
                if (array == null || array.length() == 0) {
                    callBack.onError(-40, "Not Found", null)
                    return
                }
                val pairs = ArrayList<Pair<String, ArrayList<String>>>()
                for (i in 0 until array.length()) {
                    var country: String
                    var ip: String
                    val ips = ArrayList<String>()
                    val obj = array.optJSONObject(i)
                    ip = obj.optString("ip")
                    country = obj.optString("country")
                    // Groups ips by country in first-seen order. For example, [US a, DE b, US c]
                    // gives (US, [a, c]) and (DE, [b]).
                    if (pairs.isEmpty()) {
                        ips.add(ip)
                        pairs.add(Pair(country, ips))
                    } else {
                        val countrys = ArrayList<String>()
                        pairs.forEach {
                            countrys.add(it.first)
                        }
                        if (countrys.contains(country)) {
                            pairs.forEach {
                                if (country == it.first) {
                                    it.second.add(ip)
                                }
                            }
                        } else {
                            ips.add(ip)
                            pairs.add(Pair(country, ips))
                        }
                    }
                    // name is overwritten on every pass with the same version. ips gets every ip
                    // in list order, duplicates included.
                    lineBean.apply {
                        name = version
                        this.ips.add(ip)
                    }
                }
                lineBean.nodes.apply {
                    // The "00" entry goes first and holds the lineBean.ips list itself, followed
                    // by the per-country entries.
                    add(0, Pair("00", lineBean.ips))
                    addAll(pairs)
                }
                callBack.onSuccess(lineBean, null)
            } catch (e: JSONException) {
                FileLogger.enqueue(e.message)
                callBack.onError(-40, "Not Found", null)
            }
        } else {
            callBack.onError(-40, "Not Found", null)
        }
    }

    /**
     * Later create calls return the first instance and ignore their arguments.
     */
    companion object LineManagerFactory {
        private var instance: LineManager? = null

        fun create(getLineLocalDataSource: LineCache, getLineRemoteDataSource: NodeListFetcher): LineManager =
            instance ?: synchronized(LineManager::class.java) {
                instance ?: LineManager(getLineLocalDataSource, getLineRemoteDataSource).also { instance = it }
            }
    }
}
