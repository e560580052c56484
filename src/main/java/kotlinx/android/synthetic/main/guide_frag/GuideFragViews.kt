// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of
// res/layout/guide_frag.xml (the compiler plugin that generated these is Gradle-only).
package kotlinx.android.synthetic.main.guide_frag

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import world.prima.vpn.android.pro.R

/**
 * In code with a View receiver, rootView names that view's own getRootView instead, because a
 * member wins over an extension.
 */
val Fragment.rootView: View get() = view!!.findViewById<View>(R.id.rootView)
val Fragment.top_logo_img: ImageView get() = view!!.findViewById<ImageView>(R.id.top_logo_img)
val Fragment.bottom_logo_img: ImageView get() = view!!.findViewById<ImageView>(R.id.bottom_logo_img)
val Fragment.init_flash_progress: ProgressBar get() = view!!.findViewById<ProgressBar>(R.id.init_flash_progress)
val Fragment.guide_bottom_layout: FrameLayout get() = view!!.findViewById<FrameLayout>(R.id.guide_bottom_layout)
/**
 * Read this field's text while the view exists: after onDestroyView, view!! throws, and each read
 * searches the tree anew.
 */
val Fragment.input_referrer_id: EditText get() = view!!.findViewById<EditText>(R.id.input_referrer_id)
/**
 * Every read returns the button from the current view, so a click listener must be set again on a
 * recreated view.
 */
val Fragment.flash_button_into: Button get() = view!!.findViewById<Button>(R.id.flash_button_into)
val Fragment.bt_skip: TextView get() = view!!.findViewById<TextView>(R.id.bt_skip)
