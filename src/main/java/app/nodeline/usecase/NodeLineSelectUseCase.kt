/*
 * Saves a node name through the line manager when one is given. Null params or an empty node save
 * nothing, and no callback is invoked, so callers get no result.
 */
package app.nodeline.usecase

import android.text.TextUtils
import app.account.service.LineManager
import app.core.AsyncTask

class NodeLineSelectUseCase(private val nodeLineRepository: LineManager) :
    AsyncTask<NodeLineSelectUseCase.NodeLineRequestValues?, NodeLineSelectUseCase.NodeLineResponseValues>() {

    override fun doInBackground(params: NodeLineRequestValues?) {
        val node = params?.node

        if (!TextUtils.isEmpty(node)) {
            nodeLineRepository.save(node!!)
        }
    }

    class NodeLineRequestValues(val node: String) : TaskParams
    class NodeLineResponseValues : TaskResult
}
