package app.purchase.alipay

/**
 * Receives the Alipay cashier's result when it is not a success (status, "status (memo)", reason).
 */
interface AlipayResultListener {
    fun onAlipayResult(result: String?, callType: String?, message: String?)
}
