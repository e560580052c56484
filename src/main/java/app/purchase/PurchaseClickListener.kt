package app.purchase

import android.view.View
import app.purchase.model.Order.OrderItem
import k.n.c.n_2

class PurchaseClickListener(
    private val target: PlanAdapter,
    private val holder: n_2,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        selectOrderItem()
    }

    private fun selectOrderItem() {
        // Clicks do nothing when the adapter has no listener or the holder carries no order item.
        val listener = target.listener ?: return
        val orderItem = holder.a as OrderItem?
        if (orderItem != null) {
            (listener as PurchaseBFragment).selectPlan(orderItem, position)
        }
    }
}
