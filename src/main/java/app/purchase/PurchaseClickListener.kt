package app.purchase

import android.view.View
import app.purchase.model.Order.OrderItem

class PurchaseClickListener(
    private val adapter: PlanAdapter,
    private val item: OrderItem?,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        selectOrderItem()
    }

    private fun selectOrderItem() {
        // Clicks do nothing when the adapter has no listener or there is no order item.
        val listener = adapter.listener ?: return
        if (item != null) {
            (listener as PurchaseBFragment).selectPlan(item, position)
        }
    }
}
