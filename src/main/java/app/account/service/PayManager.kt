/*
 * Serves payment data. load answers from the local cache when it holds a value and is not expired,
 * and otherwise from the remote source, while requestOrder and requestBill always go to the remote
 * source. Each remote call wraps the caller's callback in a nested wrapper class that forwards
 * every event unchanged. The expired flag is state shared across calls: setting it from outside
 * makes the next load skip the cache once. The factory keeps a single shared instance.
 */
package app.account.service

import android.text.TextUtils
import app.account.model.BillInfo
import app.account.model.DialogInfo
import account.remote.PurchaseServiceImpl
import app.account.storage.ServiceDataCache
import org.json.JSONObject

/**
 * Factory and behavior for payment-related data, reading cached service info
 * from a local cache (`payLocal`) and fetching remotely through `payRemote`.
 */
class PayManager(
    private val localDataSource: ServiceDataCache,
    val remoteDataSource: PurchaseServiceImpl,
) : PayCallbacks {
    /**
     * Public, and read only by load. load resets it to false before the remote fetch, so setting
     * it once forces exactly one refresh.
     */
    var expired = false

    /**
     * Load pay service info. If expired, fetch remotely;
     * otherwise try the local cache first and fetch remotely if empty.
     */
    fun load(callBack: PayCallbacks.PayResultCallback) {

        if (!expired) {
            // A null or empty first element counts as a cache miss and falls through to the remote
            // fetch.
            val cacheData = localDataSource.get("payper_service_cache")
            if (cacheData.first != null && cacheData.first != "") {
                val data = cacheData.first
                if (TextUtils.isEmpty(data)) {
                    callBack.onServerError(-10, "", null)
                } else {
                    // The cached text is parsed on every load. A JSONException from malformed text
                    // is not caught here and reaches the caller.
                    callBack.onSuccess(JSONObject(data), null)
                }
            } else {
                fetchRemote(callBack)
            }
        } else {
            // The flag is cleared before fetching, so after a failed fetch later loads go back to
            // reading the cache.
            expired = false
            fetchRemote(callBack)
        }
    }

    fun fetchRemote(callBack: PayCallbacks.PayResultCallback) {
        val wrapper = PayResultCallbackWrapper(callBack)
        remoteDataSource.fetchServices(wrapper)
    }

    /** Request an order for the given cid and sid. */
    fun requestOrder(cid: String, sid: String, callBack: PayCallbacks.OrderCallback) {
        val wrapper = OrderCallbackWrapper(callBack)
        remoteDataSource.fetchBill(cid, sid, wrapper)
    }

    /**
     * secret is passed as the transactionId argument of confirmPay and may be null.
     */
    fun requestBill(billId: String, secret: String?, callBack: PayCallbacks.BillCallback) {
        val wrapper = BillCallbackWrapper(callBack)
        remoteDataSource.confirmPay(billId, secret, wrapper)
    }

    companion object PayManagerFactory {
        private var instance: PayManager? = null

        /**
         * Returns the first instance built and ignores the arguments of later calls. The second
         * null check inside the lock stops two threads from each building an instance.
         */
        fun create(payLocal: ServiceDataCache, payRemote: PurchaseServiceImpl): PayManager =
            instance ?: synchronized(PayManager::class.java) {
                instance ?: PayManager(payLocal, payRemote).also { instance = it }
            }
    }
    /**
     * Passes each event to the caller's callback unchanged. The order and bill wrappers below work
     * the same way.
     */
    class PayResultCallbackWrapper(
        private val callback: PayCallbacks.PayResultCallback,
    ) : PayCallbacks.PayResultCallback {
        override fun onSuccess(data: JSONObject?, pendingDialog: DialogInfo?) {
            callback.onSuccess(data, pendingDialog)
        }

        override fun onError(code: Int) {
            callback.onError(code)
        }

        override fun onServerError(code: Int, description: String?, errorBody: JSONObject?) {
            callback.onServerError(code, description, errorBody)
        }
    }

    class OrderCallbackWrapper(
        private val callback: PayCallbacks.OrderCallback,
    ) : PayCallbacks.OrderCallback {
        override fun onSuccess(
            orderInfo: BillInfo,
            rawPayload: JSONObject?,
            pendingDialog: DialogInfo?,
        ) {
            callback.onSuccess(orderInfo, rawPayload, pendingDialog)
        }

        override fun onError(code: Int) {
            callback.onError(code)
        }

        override fun onServerError(code: Int, description: String?, errorBody: JSONObject?) {
            callback.onServerError(code, description, errorBody)
        }
    }

    class BillCallbackWrapper(
        private val callback: PayCallbacks.BillCallback,
    ) : PayCallbacks.BillCallback {
        override fun onSuccess(data: Long?, pendingDialog: DialogInfo?) {
            callback.onSuccess(data, pendingDialog)
        }

        override fun onError(code: Int) {
            callback.onError(code)
        }

        override fun onServerError(code: Int, description: String?, errorBody: JSONObject?) {
            callback.onServerError(code, description, errorBody)
        }
    }
}
