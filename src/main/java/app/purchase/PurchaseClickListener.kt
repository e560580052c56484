package app.purchase

import android.view.View
import app.purchase.model.Order.OrderItem

class PurchaseClickListener(
    private val target: PlanAdapter,
    private val holder: OrderItem?,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        selectOrderItem()
    }

    private fun selectOrderItem() {
        // Clicks do nothing when the adapter has no listener or the holder carries no order item.
        val listener = target.listener ?: return
        val orderItem = holder
        if (orderItem != null) {
            (listener as PurchaseBFragment).selectPlan(orderItem, position)
        }
    }
}
