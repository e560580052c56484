/*
 * Drives the line-selection screen. The presenter registers itself with the view as it is built.
 * connectLine has the task runner run UserSelectIpUseCase with no params, then passes the
 * connection type, the returned LineBean and the version string to the view's connectTo. start
 * runs AccountInfoUseCase with an ExpiryCallback. Each connectLine callback first checks that the
 * fragment is still added, so results that arrive after it is detached are dropped.
 */
package app.line.select

import app.core.AsyncTask.TaskCallback
import app.core.TaskRunner
import app.lineselect.usecase.AccountInfoUseCase
import app.lineselect.usecase.GetLinesUseCase
import app.lineselect.usecase.PriceDifferUseCase
import app.lineselect.usecase.UserSelectIpUseCase

class SelectLinePresenter(
    val useCaseHandler: TaskRunner,
    val selectLineView: LineSelectView,
    val getLines: GetLinesUseCase,
    /*
     * 当前用户正在使用的节点线路
     */
    var queryUserSelectIp: UserSelectIpUseCase,
    val accountInfo: AccountInfoUseCase,
    val queryPriceDiffer: PriceDifferUseCase
) : LineSelectPresenter {

    var remainingMs: Long = 0

    init {
        selectLineView.apply(this)
    }


     fun connectLine(connType: String) {
        useCaseHandler.execute(queryUserSelectIp, null, object : TaskCallback<UserSelectIpUseCase.ResponseValues> {
            override fun onStart() {
                // Any LineSelectView other than a SelectLineFragment throws ClassCastException at
                // this cast.
                if (!(selectLineView as SelectLineFragment).isAdded) return
                selectLineView.finishRefresh()
            }

            override fun onSuccess(response: UserSelectIpUseCase.ResponseValues) {
                if (!(selectLineView as SelectLineFragment).isAdded) return

                selectLineView.connectTo(connType, response.lineBean, response.nodeLineVersion)
            }

            override fun onError(code: Int, message: String?) {
                if (!(selectLineView as SelectLineFragment).isAdded) return
                selectLineView.showError(code, message)
            }
        })
    }


    override fun start() {
        useCaseHandler.execute(accountInfo, null, ExpiryCallback(this))
    }
}
