/*
 * Wraps the DAO for purchase-request rows and keeps an in-memory map of products by id. The DAO
 * calls shown identify a row by product, store and time. recordPurchase later adds the store's
 * token to such a row. completePurchaseRequest finds rows by that token and deletes them.
 */
package pellevan.saykit.billing

import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * The purchase requests that the purchase flow keeps in t5, and the products it last saw.
 */
class PurchaseRepository(private val dao: PurchaseRequestDao) {
    /**
     * Concurrent map keyed by product id; a later save replaces the earlier one, and nothing here
     * persists it.
     */
    private val products = ConcurrentHashMap<String, ProductInfo>()

    fun saveProduct(product: ProductInfo) {
        products[product.id] = product
    }

    suspend fun savePurchaseRequest(request: DbPurchaseRequest) {
        dao.insert(request)
    }

    suspend fun removePurchaseRequest(productId: String, store: BillingStore, time: Long) {
        dao.delete(productId, store, time)
    }

    /** Sets the store's purchase token on the request made at [time]. */
    suspend fun recordPurchase(productId: String, store: BillingStore, time: Long, purchaseId: String) {
        dao.updatePurchaseId(productId, store, time, purchaseId)
    }

    /** The purchase went through: its request is done and leaves t5. */
    suspend fun completePurchaseRequest(purchaseId: String) {
        // Checks every store, so a token found under both Google and SayPay removes a row from
        // each.
        for (store in BillingStore.entries) {
            val request = dao.query(purchaseId, store) ?: continue
            dao.delete(request.productId, request.store, request.time)
        }
    }
}
