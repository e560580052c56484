/*
 * Extends Startable with a single extra method, loadChannels, which takes a refresh flag.
 */
package app.payment.channel

import app.core.Startable

/**
 * The channel picker's presenter: start loads the channel list, loadChannels(true) reloads it
 * from the server.
 */
interface ChannelSelectPresenter : Startable {
    fun loadChannels(refresh: Boolean)
}
