package app.account.service

import app.account.model.AccountCredentials
import app.account.model.DialogInfo
import app.pay.card.model.CardInfo
import org.json.JSONObject

/**
 * Aggregated callback interfaces for pay operations.
 */
interface PayCallbacks {

    /**
     * In each callback here, onError carries only a code. onServerError adds the server's message
     * and an optional JSON body.
     */
    interface ResultCallback {
        fun onSuccess(pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface ProductCallback {
        fun onSuccess(cardInfo: CardInfo?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface OrderCallback {
        /**
         * orderInfo is non-null on success, while the raw payload and the pending dialog may be
         * null.
         */
        fun onSuccess(orderInfo: AccountCredentials, rawPayload: JSONObject?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }

    interface BillCallback {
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
        /**
         * PayManager.load delivers the cached service JSON through this method.
         */
        fun onSuccess(cardInfo: JSONObject?, pendingDialog: DialogInfo?)
        fun onError(code: Int)
        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }
}
