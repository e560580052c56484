/*
 * Serves as an app-wide event bus. Post pushes an object only to current subscribers, since a
 * PublishSubject keeps no history. ObserveEvents filters by class, so subclasses of eventType are
 * delivered too.
 */
package app.nodeline.view

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class RxBus {

    // Serialized so events can be posted from several threads
    private val bus: Subject<Any> =
        PublishSubject.create<Any>().toSerialized()

    fun post(o: Any) {
        bus.onNext(o)
    }

    fun <T> observeEvents(eventType: Class<T>): Observable<T> {
        return bus.ofType<T>(eventType)
    }

    companion object {

        private var instance: RxBus? = null

        /**
         * Lazily creates one shared bus, locking only on first access.
         */
        val default: RxBus
            get() {
                if (instance == null) {
                    synchronized(RxBus::class.java) {
                        if (instance == null) {
                            instance =
                                RxBus()
                        }
                    }
                }
                return instance!!
            }
    }

}
