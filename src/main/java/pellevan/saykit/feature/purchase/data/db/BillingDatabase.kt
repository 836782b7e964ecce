/*
 * Declares the Room database of purchase requests, whose only table, t5, is reached through
 * purchaseRequestDao.
 */
package pellevan.saykit.feature.purchase.data.db

import androidx.room.RoomDatabase
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao

/**
 * Room finds its implementation, BillingDatabase_Impl, by name.
 */
abstract class BillingDatabase : RoomDatabase() {
    abstract fun purchaseRequestDao(): PurchaseRequestDao
}
