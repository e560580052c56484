/*
 * Reacts only to IP events that arrive while the fragment is attached. It runs the presenter's
 * getCurrentIp use case on the reported address and hands the result to an IpCallback.
 */
package app.home

import app.nodeline.usecase.LineByIpUseCase
import io.reactivex.functions.Consumer

/**
 * Bus events for Home: the remote IP reported after connecting is looked up to show its country.
 */
internal class ConnectionEventHandler(private val fragment: HomeFragment) : Consumer<EventHolder> {
    override fun accept(event: EventHolder) {
        if (event.event.first != EventKind.IP || !fragment.isAdded) return
        val presenter = fragment.mPresenter as HomePresenter
        presenter.useCaseHandler.execute(presenter.getCurrentIp, LineByIpUseCase.IpRequestValues(event.event.second), IpCallback(presenter))
    }
}
