/*
 * Discards every version check outcome, success, error and start alike, so running the check
 * changes nothing on screen.
 */
package app.home

import app.core.AsyncTask
import app.nodeline.usecase.VersionCheckUseCase

/**
 * Same no-op handling as NoResponseCallback, for version check results, which may be null.
 */
internal class VersionCheckNoResponseCallback :
    AsyncTask.TaskCallback<VersionCheckUseCase.VersionCheckResponse?> {
    override fun onSuccess(response: VersionCheckUseCase.VersionCheckResponse?) {}
    override fun onError(networkError: Int, message: String) {}
    override fun onStart() {}
}
