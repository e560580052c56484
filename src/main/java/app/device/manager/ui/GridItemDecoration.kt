/*
 * Draws divider lines between the cells of a RecyclerView grid, using one drawable for both the
 * horizontal and the vertical lines. getItemOffsets reserves the drawable's intrinsic width to the
 * right of a cell and its intrinsic height below it. It leaves out the right space for the last
 * column and the bottom space for the last row. onDraw then paints a line below every visible
 * child and a line to the right of each child that was given a right offset. getSpanCount and
 * isLastRow are shared by both passes, so offsets and drawn lines follow the same row rules.
 */
package app.device.manager.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import world.prima.vpn.android.pro.R

class GridItemDecoration(context: Context): RecyclerView.ItemDecoration() {
    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }
    /**
     * Nullable drawable; getItemOffsets and onDraw both dereference it with !!, so the resource
     * has to resolve.
     */
    val divider = ContextCompat.getDrawable(context, R.drawable.gride_view_line_bg)

    /**
     * Reads the span count from either grid manager and returns -1 for any other layout manager.
     */
    fun getSpanCount(view : RecyclerView) : Int {
        val layoutManager = view.layoutManager
        var spanCount = -1
        if(layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
        } else if(layoutManager is StaggeredGridLayoutManager) {
            spanCount = layoutManager.spanCount
        }

        return spanCount
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val spanCount = getSpanCount(parent)
        // Requires an adapter to be attached; the total item count is what decides the last row.
        val itemCount = parent.adapter!!.itemCount
        val childPos = parent.getChildAdapterPosition(view)
        val dividerW = divider!!.intrinsicWidth
        val dividerH = divider.intrinsicHeight

        var bottom = 0
        // Example with a GridLayoutManager, 3 spans and 7 items: isLastRow treats positions from 6
        // on as the last row, so position 6 gets bottom 0 and position 3 gets dividerH.
        if(isLastRow(parent, childPos, spanCount, itemCount)){
            bottom = 0
        } else {
            bottom = dividerH
        }

        var right: Int
        val layoutManager = parent.layoutManager
        if(layoutManager is GridLayoutManager){
            // Position-based column test that assumes each item takes one span: with 3 spans,
            // positions 2, 5 and 8 end a row and get no right space.
            right = if((childPos + 1) % spanCount == 0) 0 else dividerW
        } else if(layoutManager is StaggeredGridLayoutManager){
            right = if(layoutManager.orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((childPos + 1) % spanCount == 0) 0 else dividerW
            } else {
                // For horizontal staggered grids the final group of items gets no right space:
                // with 7 items and 3 spans, 7 % 3 = 1, so only positions below 6 get dividerW.
                if (childPos < itemCount - (if (itemCount%spanCount != 0) itemCount%spanCount else spanCount)) dividerW else 0
            }
        } else {
            // Any other layout manager gives every item a right divider.
            right = dividerW
        }

        // Left and top stay 0, so each cell owns only the lines on its right and bottom.
        outRect.set(0, 0, right, bottom)
    }

    /**
     * First pass draws horizontal lines under each child, extended by the divider width so they
     * reach the vertical line at the corner.
     */
    override fun onDraw(c : Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var childCount = parent.childCount
        for(i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val layout = child.layoutParams as RecyclerView.LayoutParams
            val left = child.left - layout.leftMargin
            val right = child.right + layout.rightMargin + divider!!.intrinsicWidth
            val top = child.bottom + layout.bottomMargin
            var bottom = child.bottom + layout.bottomMargin + divider.intrinsicHeight
            // For the last row, bottom equals top, so the bounds have zero height and no line
            // shows.
            if(isLastRow(parent, parent.getChildAdapterPosition(child), getSpanCount(parent), parent.adapter!!.itemCount)) {
                bottom = child.bottom + layout.bottomMargin
            }

            divider!!.setBounds(left, top, right, bottom)
            divider!!.draw(c)
        }

        childCount = parent.childCount
        for(i in 0 until childCount) {
            val child = parent.getChildAt(i)
            // Cells given no right offset (the last column) get no line to their right.
            if (parent.layoutManager!!.getRightDecorationWidth(child) == 0) continue
            val layout = child.layoutParams as RecyclerView.LayoutParams
            // The vertical line spans the child's full height including its margins.
            val top = child.top - layout.topMargin
            val bottom = child.bottom + layout.bottomMargin
            val left = child.right + layout.rightMargin
            val right = left + divider!!.intrinsicWidth

            divider!!.setBounds(left, top, right, bottom)
            divider!!.draw(c)
        }
    }

    // True when the item at pos lies in the last row (or last column for horizontal staggered grids)
    fun isLastRow(parent: RecyclerView, pos : Int, spanCount: Int, childCount : Int) : Boolean {
        // For GridLayoutManager: 6 items with 3 spans gives 6 % 3 = 0, so mCount becomes 3 and
        // positions 3 to 5 are last; 7 items give 7 - 1 = 6, so only position 6 is last.
        var mCount = childCount
        val layoutManager = parent.layoutManager
        if(layoutManager is GridLayoutManager) {
            mCount = if (mCount%spanCount != 0) mCount-mCount%spanCount else mCount-spanCount
            if(pos >= mCount) {
                return true
            }
        } else if(layoutManager is StaggeredGridLayoutManager) {
            val orientation = layoutManager.orientation
            if(orientation == StaggeredGridLayoutManager.VERTICAL) {
                if(pos >= mCount - (if (mCount%spanCount != 0) mCount%spanCount else spanCount))
                    return true
            } else {
                // For horizontal staggered grids, true for every position where pos + 1 is a
                // multiple of spanCount: with 3 spans, positions 2, 5 and 8.
                mCount = pos+1
                if(mCount%spanCount == 0) {
                    return true
                }
            }
        }

        // Other layout managers never report a last row, so every item gets a bottom divider.
        return false
    }
}
