// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of
// res/layout/fragment_device_manager.xml (the compiler plugin that generated these is Gradle-only).
package kotlinx.android.synthetic.main.fragment_device_manager

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import world.prima.vpn.android.pro.R

/**
 * Each property here searches the fragment's view tree on every read and caches nothing; view!!
 * throws NullPointerException when the fragment has no view, that is, before onCreateView returns
 * or after onDestroyView.
 */
val Fragment.device_manager_frag_root: View get() = view!!.findViewById<View>(R.id.device_manager_frag_root)
/**
 * The result is cast to the declared type on return, so a view of another class under this id
 * throws ClassCastException.
 */
val Fragment.device_list_toolbar: Toolbar get() = view!!.findViewById<Toolbar>(R.id.device_list_toolbar)
val Fragment.tv_user_name: TextView get() = view!!.findViewById<TextView>(R.id.tv_user_name)
val Fragment.ly_user_level: View get() = view!!.findViewById<View>(R.id.ly_user_level)
val Fragment.im_level_icon: ImageView get() = view!!.findViewById<ImageView>(R.id.im_level_icon)
val Fragment.tv_user_level: TextView get() = view!!.findViewById<TextView>(R.id.tv_user_level)
val Fragment.ly_user_left_time: View get() = view!!.findViewById<View>(R.id.ly_user_left_time)
val Fragment.tv_user_left_time: TextView get() = view!!.findViewById<TextView>(R.id.tv_user_left_time)
val Fragment.tv_password_show: TextView get() = view!!.findViewById<TextView>(R.id.tv_password_show)
val Fragment.im_pw_show_hide_icon: ImageView get() = view!!.findViewById<ImageView>(R.id.im_pw_show_hide_icon)
val Fragment.im_update_password_icon: ImageView get() = view!!.findViewById<ImageView>(R.id.im_update_password_icon)
/**
 * A read after the view is recreated finds the new layout's instance, so listeners set on the
 * previous one do not carry over.
 */
val Fragment.refresh_device_list: SwipeRefreshLayout get() = view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_device_list)
/**
 * Code that reads one of these often, such as in a loop, can keep the view in a local to avoid
 * repeating the search.
 */
val Fragment.recycler_view_device_list: RecyclerView get() = view!!.findViewById<RecyclerView>(R.id.recycler_view_device_list)
val Fragment.tv_more_platform: TextView get() = view!!.findViewById<TextView>(R.id.tv_more_platform)
