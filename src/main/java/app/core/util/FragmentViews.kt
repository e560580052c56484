package app.core.util

import android.view.View
import androidx.fragment.app.Fragment

/**
 * The fragment's view, which must exist (Fragment 1.0 has no requireView of its own).
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
