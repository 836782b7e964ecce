package pellevan.saykit.feature.purchase.data.db.model

import pellevan.saykit.billing.BillingProductType
import pellevan.saykit.billing.BillingStore

/**
 * A row of t5: one purchase request of a product on a store, made at [time] (milliseconds).
 * [purchaseId] is the store's purchase token once the purchase is known.
 */
data class DbPurchaseRequest(
    val productId: String,
    val time: Long,
    val store: BillingStore,
    val type: BillingProductType,
    val purchaseId: String?,
    val abTest: String?,
    val targetTest: String?,
    val targetSegment: String?,
)
