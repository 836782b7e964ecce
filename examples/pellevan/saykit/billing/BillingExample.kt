/*
 * Runs the billing stack end to end inside a JVM test: it builds a real Activity, gives the Play
 * store object one in-app product and one subscription, and creates the manager. It then fetches
 * both products, attempts and handles a purchase of the in-app product, and lists confirmed
 * purchases, printing what each step returned. runBlocking keeps the test thread waiting until
 * every suspending call has finished.
 */
package pellevan.saykit.billing

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host app's part, run under Robolectric: `mvn -q test -Dtest=BillingExample`.
 * Google Play and SayPay are the stand-ins of stubs/; the Play stand-in leaves purchases unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val play = PlayStoreStandIn()
        // Prices are given in micros; ProductInfoFactory divides by 1,000,000, so 990_000 micros
        // prints as 0.99.
        play.addInApp("gems_100", 990_000, "USD")
        play.addSubscription("vip_monthly", 4_990_000, "USD", null to "vip-base")
        val manager = createBillingManager(RuntimeEnvironment.getApplication(), { activity }, SayPayStandIn(), play)
        manager.updateState(enabled = true, isRestored = false)

        val gems = ProductRequest("gems_100", BillingProductType.InApp)
        val vip = ProductRequest("vip_monthly", BillingProductType.Subscription)
        val products = manager.fetchProducts(listOf(gems, vip)).value as List<*>
        // filterIsInstance also keeps SubscriptionProduct entries, since they extend ProductInfo.
        for (product in products.filterIsInstance<ProductInfo>()) {
            println("product ${product.id}: ${product.price.amount} ${product.price.currency}")
        }

        val offer = OfferSelection()
        val ids = PurchaseIds(abTest = "example")
        val attempt = manager.makePurchase(gems, offer, ids)
        // The error is printed when the outcome holds one; otherwise whatever value the outcome
        // carries is printed.
        println("purchase ${gems.id} via ${attempt.method}: ${attempt.failure.error() ?: attempt.failure.value}")
        val handled = manager.handlePurchaseResult(gems, attempt, offer, ids)
        println("handled: ${handled.error() ?: handled.value}")

        val purchases = manager.getConfirmedProducts()
        // Exactly one of the two is set, so this prints either the list or the error.
        println("purchases: ${purchases.purchases ?: purchases.error}")
    }
}
