package app.line.select

import app.core.AsyncTask
import app.lineselect.usecase.GetLinesUseCase
import kotlinx.android.synthetic.main.select_line_fl.*

internal class LinesCallback(private val presenter: SelectLinePresenter) : AsyncTask.TaskCallback<GetLinesUseCase.ResponseValues> {

    override fun onStart() {
        val view = presenter.selectLineView as SelectLineFragment
        if (!view.isAdded) {
            return
        }
        view.finishRefresh()
    }

    override fun onSuccess(response: GetLinesUseCase.ResponseValues) {
        if ((presenter.selectLineView as SelectLineFragment).isAdded) {
            val view = presenter.selectLineView as SelectLineFragment
            val lineBean = response.lineBean
            // The spinner is stopped here as well as in finishRefresh from onStart.
            if (view.select_line_refresh != null && view.select_line_refresh.isRefreshing) {
                view.select_line_refresh.isRefreshing = false
            }
            // Refilled in place because mAdapter holds this same list; notifyDataSetChanged then
            // redraws it.
            view.lines.clear()
            view.lines.addAll(lineBean.nodes)
            // The selection is kept by position, and a refreshed list can hold other lines there:
            // it is cleared, so every row is seeded again and the stored choice is restored.
            view.mAdapter.selectedMap.clear()
            view.mAdapter.hasSelection = false
            view.mAdapter.notifyDataSetChanged()
            val info = response.info
            if (info != null) {
                view.mActivity!!.showDialog(info)
            }
        }
    }

    // showError drops code 304 silently and shows a snackbar for any other code.
    override fun onError(errCode: Int, s: String?) {
        val view = presenter.selectLineView as SelectLineFragment
        if (!view.isAdded) {
            return
        }
        view.showError(errCode, s)
    }
}
