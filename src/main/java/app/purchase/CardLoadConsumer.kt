package app.purchase

import j.c.f.b

class CardLoadConsumer<T>(private val fragment: PurchaseBFragment) : b {
    /**
     * The received value is ignored; every emission resets the channel label.
     */
    override fun a(t: Any?) {
        fragment.resetChannelLabel()
    }
}
