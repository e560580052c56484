/*
 * An RxJava Consumer of any event type that, whatever it receives, resets the purchase fragment's
 * channel label.
 */
package app.purchase

import io.reactivex.functions.Consumer

class ChannelChangedConsumer<T>(private val fragment: PurchaseBFragment) : Consumer<T> {
    /**
     * The received value is ignored; every emission resets the channel label.
     */
    override fun accept(t: T) {
        fragment.showUnselectedChannelLabel()
    }
}
