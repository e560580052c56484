/*
 * Groups the pay operations and their result callbacks in one interface. Every operation has a
 * default body that throws IllegalAccessError, so an implementer answers only the calls it
 * overrides. PayManager implements this interface without overriding any of them and reaches them
 * through its remote data source instead. Each callback interface has one success shape and two
 * failure paths: onError with a bare code, and onServerError with a code, an optional message and
 * optional JSON details.
 */
package app.account.service

import app.account.model.BillInfo
import app.account.model.DialogInfo
import app.purchase.model.PaymentCard
import org.json.JSONObject

/**
 * Aggregated callback interfaces for pay operations.
 */
interface PayCallbacks {

    /**
     * The remote pay operations; only the remote source (PurchaseServiceImpl) serves them.
     */
    fun fetchServices(callBack: PayResultCallback): Unit = throw IllegalAccessError()
    fun fetchBill(cid: String, sid: String, callBack: OrderCallback): Unit = throw IllegalAccessError()
    /**
     * transactionId may be null, and PayManager.requestBill passes its secret argument here.
     */
    fun confirmPay(billId: String, transactionId: String?, callBack: BillCallback): Unit = throw IllegalAccessError()
    fun confirmGooglePurchase(purchaseDate: String, callBack: BillCallback): Unit = throw IllegalAccessError()
    fun addCard(cardToken: String, sourceId: String, callBack: ProductCallback): Unit = throw IllegalAccessError()
    fun payWithCard(cid: String, cardId: String, sid: String, callBack: ResultJsonCallback): Unit = throw IllegalAccessError()
    fun deleteCard(cardId: String, callBack: ResultCallback): Unit = throw IllegalAccessError()

    /**
     * Success carries no data, only an optional pending dialog.
     */
    interface ResultCallback {
        fun onSuccess(pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface ProductCallback {
        fun onSuccess(cardInfo: PaymentCard?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface OrderCallback {
        /**
         * orderInfo is never null here, while the raw payload and dialog may be absent.
         */
        fun onSuccess(orderInfo: BillInfo, rawPayload: JSONObject?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface BillCallback {
        /**
         * The order id arrives as a nullable Long.
         */
        fun onSuccess(orderId: Long?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface ResultJsonCallback {
        fun onSuccess(orderNumber: String?, json: JSONObject?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface PayResultCallback {
        fun onSuccess(services: JSONObject?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }
}
