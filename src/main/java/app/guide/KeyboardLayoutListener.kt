/*
 * Runs on every global layout pass of the referrer-id screen and compares the window's visible
 * frame with the root view's height to tell whether the soft keyboard is up. While it is up and
 * the bottom space would sit under it, the root view is scrolled by the overlap, the top logo
 * layout is hidden and the bottom one is shown. Once the keyboard is down, the scroll is reset and
 * the two layouts swap back. Views are looked up through the fragment's findCachedViewById on each
 * pass, and any that is missing is skipped.
 */
package app.guide

import world.prima.vpn.android.pro.R

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.Space

/**
 * 用户输入 ReferrerId 页面 输入键盘的处理
 */
class KeyboardLayoutListener internal constructor(
    private val fragment: ReferrerGuideFragment,
    private val rootView: View
) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val r = Rect()
        // 计算根视图高度和显示的可见区域高度差值，大于 150 时判断为键盘弹出
        rootView.getWindowVisibleDisplayFrame(r)
        val screenHeight = rootView.rootView.height
        // heightDiff is the part of the screen below the visible frame. For example, 2000 - 1200 =
        // 800 when a keyboard covers the lower 800 pixels.
        val heightDiff = screenHeight - r.bottom
        if (heightDiff > 150) { //键盘弹出
            var isShow = false
            var scrollHeight = 0
            val location = IntArray(2)
            val bottomSpace = fragment.findCachedViewById(R.id.bottom_space) as Space?
            if (bottomSpace != null) {
                bottomSpace.getLocationInWindow(location)
                // How far the bottom space's lower edge sits below the visible frame. For example,
                // top 1100 + height 200 - bottom 1200 = 100, so scrolling 100 lifts it above the
                // keyboard; 0 or less (already above it) leaves everything unchanged.
                scrollHeight = location[1]
                scrollHeight += bottomSpace.height
                scrollHeight -= r.bottom
                isShow = scrollHeight > 0
            }
            if (isShow) {
                val topLogoLayout = fragment.findCachedViewById(R.id.top_logo_layout) as LinearLayout?
                topLogoLayout?.visibility = View.INVISIBLE
                rootView.scrollTo(0, scrollHeight)
                val bottomLogoLayout = fragment.findCachedViewById(R.id.bottom_logo_layout) as LinearLayout?
                bottomLogoLayout?.visibility = View.VISIBLE
            }
        } else { //键盘隐藏
            val bottomLogoLayout = fragment.findCachedViewById(R.id.bottom_logo_layout) as LinearLayout?
            bottomLogoLayout?.let {
                bottomLogoLayout.visibility = View.INVISIBLE
            }
            // Scrolling back to 0 undoes any offset applied while the keyboard was shown.
            rootView.scrollTo(0, 0)
            val topLogoLayout = fragment.findCachedViewById(R.id.top_logo_layout) as LinearLayout?
            if (topLogoLayout != null) {
                topLogoLayout.visibility = View.VISIBLE
            }
        }
    }
}
