/*
 * Declares the suspend operations on t5 that BillingDatabase serves through
 * PurchaseRequestDaoImpl. Rows are found by product, store and time, or by purchase id within a
 * store. deleteOldest trims one store down to its newest keep rows.
 */
package pellevan.saykit.feature.purchase.data.db.dao

import pellevan.saykit.billing.BillingStore
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

/**
 * Purchase requests of table t5. Times are milliseconds.
 */
interface PurchaseRequestDao {
    suspend fun insert(request: DbPurchaseRequest)

    suspend fun query(purchaseId: String, store: BillingStore): DbPurchaseRequest?

    suspend fun queryLast(productId: String, store: BillingStore): DbPurchaseRequest?

    suspend fun updatePurchaseId(productId: String, store: BillingStore, time: Long, purchaseId: String)

    suspend fun delete(productId: String, store: BillingStore, time: Long)

    suspend fun deleteOldest(store: BillingStore, keep: Int)
}
