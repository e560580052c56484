package app.proxy.notify

import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.proxy.ProxyService

internal class ProxyBroadcastTask(val service: ProxyService,
                                  val isUpdate: Boolean,
                                  val resultRef: Ref.ObjectRef<Boolean?>,
                                  val linkInfoRef: Ref.ObjectRef<String?>,
                                  val messageRef: Ref.ObjectRef<String?>)
	: Runnable {

	override fun run() {
		// Held from begin to finish so two broadcasts never overlap on the same callback list.
		service.broadcastLock.lock()
		val count = service.callbacks.beginBroadcast()
		var index = 0;
		while (index < count) {
			try {
				// A flag still unset reports failure. An exception from one listener is printed
				// and the loop moves on to the rest.
				service.callbacks.getBroadcastItem(index).startProxyResult(isUpdate, resultRef.element ?: false, linkInfoRef.element, messageRef.element)
			} catch (e: Exception) {
				e.printStackTrace()
			}

			++index
		}
		service.callbacks.finishBroadcast()
		service.broadcastLock.unlock()
	}
}
