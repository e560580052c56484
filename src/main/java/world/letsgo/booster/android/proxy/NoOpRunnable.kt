/*
 * A shared Runnable whose run does nothing; onStateChanged posts it to the main handler.
 */
package world.letsgo.booster.android.proxy

object NoOpRunnable:Runnable{
    override fun run() {

    }
}
