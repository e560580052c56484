/*
 * A Consumer that sends a JSONObject to Falcon's updateConfig and leaves the outcome in the shared
 * Ref box: Falcon's boolean, null without a Falcon, or false on exception.
 */
package world.letsgo.booster.android.proxy

import app.core.util.FileLogger

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import wsproxy.Falcon

class UpdateCallback<T>(val result: Ref.ObjectRef<Boolean?>, val falcon: Falcon?) : Consumer<T> {

    override fun accept(json: T) {
        val json = json as JSONObject
        try {
            result.element = falcon?.updateConfig(json.toString())
            FileLogger.enqueue("update result " + result.element)
        } catch (ex: Exception) {
            result.element = false
            FileLogger.enqueue("update result fail " + ex)
        }

    }

}
