/*
 * Base fragment that inflates the layout named by layoutId and splits setup into initView and
 * initData. initView runs inside onCreateView and initData in onViewCreated, and releaseResources
 * is called each time the view is destroyed.
 */
package app.nodeline.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    /**
     * This never returns null, so every subclass gets a view and onViewCreated always follows.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        val view = inflater.inflate(layoutId, container, false)
        initView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs inside onCreateView, and initData runs only afterwards, so subclasses may
        // rely on that order.
        initData(view)
    }

    /**
     * This is read inside onCreateView, so it must already hold a valid layout resource by then.
     */
    abstract val layoutId: Int
    abstract fun initView(view: View)
    abstract fun initData(view: View)
    abstract fun releaseResources()

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view destruction, so it can be called several times per fragment instance.
        releaseResources()
    }
}
