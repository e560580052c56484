package world.letsgo.booster.android.proxy

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import org.json.JSONObject

/**
 * Emits the JSONObject that applyConfig passes on to each subscriber.
 */
class ConfigSource(val config: JSONObject) : ObservableOnSubscribe<JSONObject> {
    override fun subscribe(emitter: ObservableEmitter<JSONObject>) {
        emitter.onNext(config)
    }
}
