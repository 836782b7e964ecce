/*
 * Tests PurchaseRequestDao through a Room-built BillingDatabase in requests.db, which is closed
 * after each test. request builds a Google subscription row with fixed extra fields, so rows
 * differ only by product, time and store. times reads c6 for one store straight from SQL in
 * ascending order, to see what inserts and deletes left behind.
 */
package pellevan.saykit.billing

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.feature.purchase.data.db.BillingDatabase
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

@RunWith(RobolectricTestRunner::class)
class PurchaseRequestDaoTest {
    private val database = Room.databaseBuilder(
        RuntimeEnvironment.getApplication(),
        BillingDatabase::class.java,
        "requests.db",
    ).build()
    private val dao = database.purchaseRequestDao()

    private fun request(id: String, time: Long, store: BillingStore = BillingStore.Google) =
        DbPurchaseRequest(id, time, store, BillingProductType.Subscription, null, "ab", null, "segment")

    /**
     * A store is matched by its id, the value the rows keep in c7.
     */
    private fun times(store: BillingStore) = database.openHelper.readableDatabase
        .query("SELECT c6 FROM t5 WHERE c7 = ? ORDER BY c6", arrayOf(store.id))
        .use { cursor -> List(cursor.count) { cursor.moveToNext(); cursor.getLong(0) } }

    @After
    fun close() = database.close()

    @Test
    fun queryLastGivesTheNewestRequestOfAProductOnAStore() = runBlocking {
        dao.insert(request("gems", 10))
        dao.insert(request("gems", 30))
        dao.insert(request("gems", 50, BillingStore.SayPay))
        dao.insert(request("coins", 40))
        // Among Google gems rows, time 30 beats 10. The SayPay row at 50 and coins at 40 are
        // excluded by store and by product.
        assertEquals(request("gems", 30), dao.queryLast("gems", BillingStore.Google))
        assertNull(dao.queryLast("gold", BillingStore.Google))
    }

    @Test
    fun updatedPurchaseIdFindsItsRow() = runBlocking {
        dao.insert(request("gems", 10))
        dao.insert(request("gems", 20))
        // Only the row with time 10 gets the token. The same token is not found under SayPay,
        // since query matches within a store.
        dao.updatePurchaseId("gems", BillingStore.Google, 10, "token")
        assertEquals(request("gems", 10).copy(purchaseId = "token"), dao.query("token", BillingStore.Google))
        assertNull(dao.query("token", BillingStore.SayPay))
    }

    @Test
    fun deleteRemovesOnlyTheRowOfThatTime() = runBlocking {
        dao.insert(request("gems", 10))
        dao.insert(request("gems", 20))
        dao.delete("gems", BillingStore.Google, 20)
        assertEquals(listOf(10L), times(BillingStore.Google))
    }

    @Test
    fun deleteOldestKeepsTheNewestRowsOfTheStore() = runBlocking {
        for (time in listOf(10L, 20L, 30L, 40L)) dao.insert(request("gems", time))
        dao.insert(request("gems", 5, BillingStore.SayPay))
        dao.deleteOldest(BillingStore.Google, 2)
        assertEquals(listOf(30L, 40L), times(BillingStore.Google))
        assertEquals(listOf(5L), times(BillingStore.SayPay))
    }

    @Test
    fun aRowOfNoKnownProductTypeFailsEachRead() = runBlocking {
        // Reads filter on a known store id in c7, so a row's unknown c2 is what a read can meet.
        database.openHelper.writableDatabase
            .execSQL("INSERT INTO t5 (c1, c6, c7, c2, c3) VALUES (?, ?, ?, ?, ?)", arrayOf("gems", 1, 1, 7, "token"))
        // Each read must throw IllegalStateException. fail throws an AssertionError, which this
        // catch does not take, so a read that returns fails the test.
        for (read in listOf<suspend () -> Unit>(
            { dao.query("token", BillingStore.Google) },
            { dao.queryLast("gems", BillingStore.Google) },
        )) {
            try {
                read()
                fail("read a row of an unknown product type")
            } catch (expected: IllegalStateException) {
            }
        }
    }

    @Test
    fun repositoryCallsChangeTheTableAsNamed() = runBlocking {
        // recordPurchase sets the token on the gems row at time 10. Completing by that token and
        // removing coins by its key then leave no Google rows.
        val repository = PurchaseRepository(dao)
        repository.savePurchaseRequest(request("gems", 10))
        repository.savePurchaseRequest(request("coins", 20))
        repository.recordPurchase("gems", BillingStore.Google, 10, "token")
        assertEquals("token", dao.queryLast("gems", BillingStore.Google)?.purchaseId)
        repository.completePurchaseRequest("token")
        repository.removePurchaseRequest("coins", BillingStore.Google, 20)
        assertEquals(emptyList<Long>(), times(BillingStore.Google))
    }
}
