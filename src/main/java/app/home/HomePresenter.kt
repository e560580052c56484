/*
 * Drives the home screen by running use cases on the shared TaskRunner and sending each result to
 * the home view. The constructor takes the runner, the view and every use case, and init copies
 * them into fields before handing this presenter to the view through apply. Each request pairs a
 * use case with a request value and a callback. In each callback written here, onStart calls
 * handleGidMismatch; some errors go to onLinkError and others are dropped. Any result that carries
 * a dialog payload is shown through showDialog after the other updates.
 */
package app.home

import app.core.util.requireView
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.core.AsyncTask
import app.core.TaskRunner
import app.nodeline.usecase.AccountCheckUseCase
import app.nodeline.usecase.DeviceInfoUseCase
import app.nodeline.usecase.GetLineUseCase
import app.nodeline.usecase.LineByIpUseCase
import app.nodeline.usecase.LineVersionUseCase
import app.nodeline.usecase.LogCollectUseCase
import app.nodeline.usecase.NodeLineSelectUseCase
import app.nodeline.usecase.PayConfigUseCase
import app.nodeline.usecase.SettingsUseCase
import app.nodeline.usecase.UserInfoUseCase
import app.nodeline.usecase.VersionCheckUseCase
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

/**
 * Home screen presenter. Callbacks that need more than HomeView cast the view to HomeFragment,
 * so the HomeView passed in must be a HomeFragment or the cast throws.
 */
class HomePresenter(
    mUseCaseHandler: TaskRunner,
    mHomeView: HomeView,
    mUserInfo: UserInfoUseCase,
    mPushLogFile: DeviceInfoUseCase,
    mGetLines: GetLineUseCase,
    mUpdateCheck: SettingsUseCase,
    mQueryIp: LineByIpUseCase,
    mNodeCache: VersionCheckUseCase,
    mQueryUserSelectIp: LineVersionUseCase,
    mUpdateService: PayConfigUseCase,
    mUpdateLocalNode: NodeLineSelectUseCase,
    mCatchErrorLog: LogCollectUseCase,
    mRefreshReferrerList: AccountCheckUseCase,
) : HomeContract {

    /**
     * Runs every request made here, given a use case, its request value and the callback that
     * receives the outcome.
     */
    var useCaseHandler: TaskRunner
    var homeView: HomeView
    var getCurrentIp: LineByIpUseCase
    var catchErrorLog: LogCollectUseCase
    var tagNodes: VersionCheckUseCase
    var updateCheck: SettingsUseCase
    var queryUserSelectIp: LineVersionUseCase
    var userInfo: UserInfoUseCase
    var getLines: GetLineUseCase
    var pushLogFile: DeviceInfoUseCase
    var updateLocalNode: NodeLineSelectUseCase
    var refreshReferrerList: AccountCheckUseCase

    /**
     * Runs DeviceInfoUseCase with a request built from the given context. On success it hides the
     * progress overlay and shows the success snackbar, then shows any dialog payload. Errors go to
     * onLinkError.
     */
    fun uploadLog(context: Context) {
        useCaseHandler.execute(
            pushLogFile,
            DeviceInfoUseCase.DeviceInfoRequest(context),
            object : AsyncTask.TaskCallback<DeviceInfoUseCase.DeviceInfoResponse> {
                override fun onSuccess(response: DeviceInfoUseCase.DeviceInfoResponse) {
                    if (response != null) {
                        // If the fragment is not added, the overlay lookup and the snackbar are
                        // skipped, but the dialog check below still runs.
                        if ((homeView as HomeFragment).isAdded()) {
                            val show_process: FrameLayout =
                                (homeView as HomeFragment).requireView().findViewById(
                                    R.id.fl_show_progress
                                )
                            // GONE takes the overlay out of the layout as well as hiding it, so
                            // the content under it becomes reachable again.
                            show_process.setVisibility(View.GONE)
                            (homeView as HomeFragment).showSnackbar((homeView as HomeFragment).mHomeActivity.getResources()
                                .getString(
                                    R.string.toast_log_success
                                ))
                        }
                        if (response.response != null) homeView.showDialog(
                            response.response!!
                        )
                    }
                }

                override fun onError(networkError: Int, message: String) {
                    homeView.onLinkError(networkError, message)
                }

                override fun onStart() {
                    homeView.handleGidMismatch()
                }
            })

    }

    /**
     * Runs UserInfoUseCase with needCheckTime in its request. On success it stores gid and rid on
     * the application, then passes the raw response fields to showUserInfo. Errors are dropped, so
     * the view keeps whatever user info it showed last.
     */
    fun refreshUserInfo(needCheckTime: Boolean) {
        useCaseHandler.execute(
            userInfo,
            UserInfoUseCase.UserInfoRequest(needCheckTime),
            object : AsyncTask.TaskCallback<UserInfoUseCase.UserInfoResponse> {
                override fun onSuccess(response: UserInfoUseCase.UserInfoResponse) {
                    if (response != null) {
                        val level_code: Int = response.levelCode
                        // Any exception while converting or storing the gid stores 0 instead, so a
                        // value that does not convert, such as "abc", still lets the view update
                        // below run.
                        try {
                            LetsApplication.instance!!.setGid(response.gearId.toLong())
                        } catch (e: Exception) {
                            LetsApplication.instance!!.setGid(0L)
                        }
                        // The rid gets the same fallback separately, so a gid that fails does not
                        // reset the rid. showUserInfo still receives the unconverted gearId and
                        // regId.
                        try {
                            LetsApplication.instance!!.setRid(response.regId.toLong())
                        } catch (e: Exception) {
                            LetsApplication.instance!!.setRid(0L)
                        }
                        (homeView as HomeFragment).showUserInfo(
                            response.level,
                            response.expiresAt,
                            response.remainingMs,
                            response.gearId,
                            response.regId,
                            response.name,
                            level_code
                        )
                        // The dialog comes after showUserInfo, so it appears over the updated user
                        // details.
                        if (response.response != null) homeView.showDialog(
                            response.response!!
                        )
                    }
                }

                override fun onError(networkError: Int, message: String) {}
                override fun onStart() {
                    homeView.handleGidMismatch()
                }
            })
    }

    /**
     * Queues the user info refresh first, then the line request, then the referrer list refresh.
     * The line result is shown by CurrentLineCallback.
     */
    override fun start() {
        refreshUserInfo(true)
        useCaseHandler.execute(
            getLines,
            GetLineUseCase.GetLineRequest(true),
            CurrentLineCallback(this)
        )
        // Refreshes the cached referrer list; only its failure (onStart) is handled.
        useCaseHandler.execute(
            refreshReferrerList,
            AccountCheckUseCase.AccountCheckRequestValues(),
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult> {
                override fun onSuccess(response: AsyncTask.TaskResult) {}
                override fun onError(networkError: Int, message: String) {}
                override fun onStart() {
                    homeView.handleGidMismatch()
                }
            })
    }

    /**
     * Sends an empty request value. showTip is only forwarded to checkAppVersion.
     */
    fun checkUpdate(showTip: Boolean) {
        useCaseHandler.execute(
            updateCheck,
            SettingsUseCase.SettingsRequestValues(),
            object : AsyncTask.TaskCallback<SettingsUseCase.SettingsResponseValues> {
                override fun onSuccess(response: SettingsUseCase.SettingsResponseValues) {
                    // A successful response must carry info, because the !! throws when it is
                    // null. The version check runs before any dialog held in result is shown.
                    if (response != null) {
                        (homeView as HomeFragment).checkAppVersion(response.info!!, showTip)
                        if (response.result != null) homeView.showDialog(
                            response.result!!
                        )
                    }
                }

                // Unlike refreshUserInfo, a failed update check is reported to the view.
                override fun onError(networkError: Int, message: String) {
                    homeView.onLinkError(networkError, message)
                }

                override fun onStart() {
                    homeView.handleGidMismatch()
                }
            })
    }

    /**
     * Sends the given node list string through NodeLineSelectUseCase. Success and error are both
     * ignored, so only the task start reaches the view.
     */
    fun uploadNodeList(nodeList: String) {
        useCaseHandler.execute(
            updateLocalNode,
            NodeLineSelectUseCase.NodeLineRequestValues(nodeList),
            object :
                AsyncTask.TaskCallback<NodeLineSelectUseCase.NodeLineResponseValues> {
                override fun onSuccess(response: NodeLineSelectUseCase.NodeLineResponseValues) {
                }

                override fun onError(networkError: Int, message: String) {
                }

                override fun onStart() {
                    homeView.handleGidMismatch()
                }
            })
    }

    /**
     * Parameter names do not match field names. For example, mQueryIp goes to getCurrentIp,
     * mNodeCache to tagNodes, mRefreshReferrerList to refreshReferrerList, and mPushLogFile to
     * pushLogFile.
     */
    init {
        this.useCaseHandler = mUseCaseHandler
        this.homeView = mHomeView
        this.userInfo = mUserInfo
        this.pushLogFile = mPushLogFile
        this.getLines = mGetLines
        this.getCurrentIp = mQueryIp
        this.catchErrorLog = mCatchErrorLog
        this.updateCheck = mUpdateCheck
        this.tagNodes = mNodeCache
        this.queryUserSelectIp = mQueryUserSelectIp
        this.updateLocalNode = mUpdateLocalNode
        this.refreshReferrerList = mRefreshReferrerList
        // This runs last, so every field above is already set when the view receives the
        // presenter.
        this.homeView.apply(this)
    }
}
