/*
 * Runs the Alipay SDK payment for one order string and posts the raw result to the payment's
 * handler as a message.
 */
package app.purchase.alipay

import android.os.Message
import com.alipay.sdk.app.PayTask

class AlipayPayTask(private val payment: AlipayPayment, private val orderInfo: String) :
    Runnable {
    override fun run() {
        val result = PayTask(payment.activity).pay(orderInfo, true)
        val msg = Message()
        msg.what = payment.messageWhat
        msg.obj = result
        payment.handler.sendMessage(msg)
    }
}
