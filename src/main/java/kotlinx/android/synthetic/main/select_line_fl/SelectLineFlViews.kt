// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of
// res/layout/select_line_fl.xml (the compiler plugin that generated these is Gradle-only).
package kotlinx.android.synthetic.main.select_line_fl

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import world.prima.vpn.android.pro.R

/**
 * Each read searches the current view tree, and view!! throws when the fragment has no view.
 */
val Fragment.select_line_root_view: View get() = view!!.findViewById<View>(R.id.select_line_root_view)
val Fragment.select_line_toolbar: Toolbar get() = view!!.findViewById<Toolbar>(R.id.select_line_toolbar)
/**
 * A recreated view yields a new instance here, so refresh listeners set on the old one are not
 * kept.
 */
val Fragment.select_line_refresh: SwipeRefreshLayout get() = view!!.findViewById<SwipeRefreshLayout>(R.id.select_line_refresh)
val Fragment.select_line_rv: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.select_line_rv)
val Fragment.smart_stream: TextView get() = view!!.findViewById<TextView>(R.id.smart_stream)
val Fragment.global_speed: TextView get() = view!!.findViewById<TextView>(R.id.global_speed)
/**
 * The value is cast to SwitchCompat on return, so the layout must use that class under this id or
 * the read throws.
 */
val Fragment.switch_button_select_mode: SwitchCompat get() = view!!.findViewById<SwitchCompat>(R.id.switch_button_select_mode)
