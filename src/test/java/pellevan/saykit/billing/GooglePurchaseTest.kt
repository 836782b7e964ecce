/*
 * Robolectric tests of the purchase path of a manager's productStore against PlayStoreStandIn, run
 * without an Activity. spy wraps the store and notes the offer token of each launched flow before
 * handing the call on. Purchase requests are read back straight from table t5 of
 * saykit_billing.db, and analytics and billing logs from ShadowLog. Each product can be bought
 * only once per test, because the store refuses a product it already owns.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GooglePurchaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = PlayStoreStandIn()
    private val offerTokens = mutableListOf<String?>()
    /**
     * Delegation with "by store" forwards every other BillingClientApi call, so spy and store
     * share one catalogue and one set of owned purchases.
     */
    private val spy = object : BillingClientApi by store {
        override suspend fun launchFlow(productDetails: ProductDetails, offerToken: String?, isOfferPersonalized: Boolean, obfuscatedAccountId: String?): LaunchFlowResult {
            offerTokens += offerToken
            return store.launchFlow(productDetails, offerToken, isOfferPersonalized, obfuscatedAccountId)
        }
    }
    private var verifier: PurchaseVerifier? = null
    /**
     * error() throws if the manager ever asks for an Activity.
     */
    private val manager = createBillingManager(app, { error("no activity is needed") }, SayPayStandIn(), spy)
    /**
     * verificationDecidesTheCompletedPurchase replaces this with the productStore of its own
     * verifying manager.
     */
    private var controller = manager.productStore

    /**
     * vip has an intro offer and a base-plan offer (null offer id). pro has two named offers and
     * no base-plan offer.
     */
    init {
        store.addInApp("gems", 990_000, "USD")
        store.addInApp("coins", 490_000, "USD")
        store.addInApp("gold", 190_000, "USD")
        store.addSubscription("vip", 4_990_000, "USD", "intro" to "t-intro", null to "t-base")
        store.addSubscription("pro", 9_990_000, "USD", "a" to "t-a", "b" to "t-b")
    }

    /**
     * A null token means no offer was chosen.
     */
    private fun buy(id: String, type: BillingProductType = BillingProductType.InApp, token: String? = null) =
        runBlocking { controller.purchase(ProductRequest(id, type), OfferSelection(token), PurchaseIds("ab", "target", "segment")) }

    /**
     * Lists each t5 row as productId:purchaseId, read from c1 and c3. A null c3 prints as "null".
     * An empty list means every request row was removed.
     */
    private fun requests(): List<String> = app.openOrCreateDatabase("saykit_billing.db", 0, null)
        .rawQuery("SELECT c1, c3 FROM t5", null).use { cursor -> List(cursor.count) { cursor.moveToNext(); "${cursor.getString(0)}:${cursor.getString(1)}" } }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun paidPurchaseComesBackCompletedAndCompletesItsRequest() {
        store.answer = PlayStoreStandIn.Answer.Pay
        // With no verifier given, a completed purchase stays unverified. Its request row is gone,
        // and the analytics line names order GPA.1, the store's first order number.
        val pair = buy("gems").value as CompletedPurchase
        val purchase = store.owned().single()
        assertEquals(purchase.purchaseToken, pair.details.token)
        assertEquals(purchase.originalJson, pair.details.receipt)
        assertEquals(0.99, pair.product.price.amount, 0.0)
        assertFalse(pair.verified)
        assertEquals(emptyList<String>(), requests())
        assertTrue(logs(PurchaseAnalytics.TAG).single().startsWith("purchase: gems 0.99 USD order=GPA.1 abTest=ab"))
    }

    @Test
    fun failedPurchasesGiveTheirErrors() {
        // The store's default Unpaid answer gives Cancelled, and no request row is left.
        val cancelled = buy("gems").error()!!
        assertEquals(BillingErrorCode.Cancelled, cancelled.code)
        assertEquals(emptyList<String>(), requests())
        assertEquals(listOf("purchase_canceled: gems"), logs(PurchaseAnalytics.TAG))

        // nope is not in the catalogue, so queryProductDetails returns nothing for it.
        assertEquals("Failed to find product nope", buy("nope").error()!!.message)

        store.answer = PlayStoreStandIn.Answer.Pending
        // A pending purchase keeps its request row, now carrying the purchase token.
        assertEquals(BillingErrorCode.Pending, buy("gems").error()!!.code)
        assertEquals(listOf("gems:${store.owned().single().purchaseToken}"), requests())

        store.answer = PlayStoreStandIn.Answer.Pay
        // The pending gems purchase is still owned, so the store answers ITEM_ALREADY_OWNED. That
        // is reported as AlreadyBoughtForCurrentPlayerUnverified.
        assertEquals(BillingErrorCode.AlreadyBoughtForCurrentPlayerUnverified, buy("gems").error()!!.code)
    }

    @Test
    fun subscriptionTakesTheGivenOfferElseTheBasePlanElseTheFirst() {
        store.answer = PlayStoreStandIn.Answer.Pay
        // The second vip purchase is refused as already owned, but spy notes its token before
        // delegating, so the offer chosen is still seen. Expected order: the given t-intro, then
        // vip's base plan t-base, then pro's first offer t-a.
        buy("vip", BillingProductType.Subscription, "t-intro")
        buy("vip", BillingProductType.Subscription)
        buy("pro", BillingProductType.Subscription)
        assertEquals(listOf("t-intro", "t-base", "t-a"), offerTokens)
        buy("gems")
        // In-app products are launched with a null offer token.
        assertNull(offerTokens.last())
    }

    @Test
    fun cancelledFlowRecoversAnUnconfirmedPurchase() {
        store.answer = PlayStoreStandIn.Answer.Pay
        val first = (buy("gems").value as CompletedPurchase).details.token
        store.answer = PlayStoreStandIn.Answer.Unpaid
        // The flow is cancelled, yet the store still owns the first gems purchase, which is not
        // yet processed. That purchase is given back.
        assertEquals(first, (buy("gems").value as CompletedPurchase).details.token)
        // Once the token is in processedPurchaseStorage, a cancelled flow is plain Cancelled.
        manager.productStore.deps.processedPurchaseStorage().add(first)
        assertEquals(BillingErrorCode.Cancelled, buy("gems").error()!!.code)
    }

    @Test
    fun verificationDecidesTheCompletedPurchase() {
        store.answer = PlayStoreStandIn.Answer.Pay
        // The lambda reads verifier on every call, so the test can swap servers between purchases.
        val verifying = createBillingManager(app, { error("no activity is needed") }, SayPayStandIn(), spy) { purchase, product ->
            verifier!!.verify(purchase, product)
        }
        controller = verifying.productStore
        val server = ValidationServerStandIn(store.keys.public)
        verifier = server
        // Each step buys a new product: a key match verifies gems, and a different store's key
        // rejects coins. An unreachable server leaves gold completed but unverified, unless strict
        // verification is on, which turns it into ValidationError.
        assertTrue((buy("gems").value as CompletedPurchase).verified)
        verifier = ValidationServerStandIn(PlayStoreStandIn().keys.public)
        assertEquals(BillingErrorCode.InvalidPurchase, buy("coins").error()!!.code)
        verifier = server
        server.reachable = false
        assertFalse((buy("gold").value as CompletedPurchase).verified)
        verifying.remoteConfig.runtime.strict_verification_enabled = "true"
        assertEquals(BillingErrorCode.ValidationError, buy("vip", BillingProductType.Subscription).error()!!.code)
    }

    @Test
    fun purchaseUidGoesToTheStoreOnlyWhenEnabled() {
        store.answer = PlayStoreStandIn.Answer.Pay
        buy("gems")
        manager.remoteConfig.runtime.purchase_uid_enabled = "true"
        buy("coins")
        // The owned purchases come in purchase order. gems, bought before the flag was set, has no
        // account id, which orEmpty reads as "".
        val (gems, coins) = store.owned().map { it.accountIdentifiers?.obfuscatedAccountId.orEmpty() }
        assertEquals("", gems)
        assertEquals(controller.deps.purchaseUidProvider().uid, coins)
    }

    @Test
    fun realBillingClientMapsAnUnavailableServiceToAnError() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without a store argument, createBillingManager uses the real Play billing client. The
        // test expects it to report billing as unavailable under Robolectric.
        val real = createBillingManager(app, { activity }, SayPayStandIn()).productStore
        val error = runBlocking { real.purchase(ProductRequest("gems", BillingProductType.InApp), OfferSelection(), PurchaseIds()) }.error()!!
        assertEquals(BillingErrorCode.BillingUnavailable, error.code)
        assertTrue(logs("GoogleBilling").any { it.startsWith("purchase: error=BillingError(code=BillingUnavailable") })
    }
}
