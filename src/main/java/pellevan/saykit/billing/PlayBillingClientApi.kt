/*
 * Implements BillingClientApi on Play's BillingClient. Each call connects first and returns a
 * connection failure in its own result type; otherwise it runs Play's suspending call. For a
 * purchase, launchFlow stores a CompletableDeferred in flow and opens Play's UI on the main
 * thread. The purchase result then arrives through onPurchasesUpdated, which completes that
 * deferred, not through the launch call.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * BillingClientApi over Play's BillingClient. It connects on first use (and again after a failed
 * or lost connection); a failed connection is answered as the call's result.
 */
class PlayBillingClientApi(context: Context, private val activity: () -> Activity) : BillingClientApi, PurchasesUpdatedListener {
    /**
     * This object is the purchase listener; pending purchases are enabled for one-time products
     * only.
     */
    private val client = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    /**
     * Holds the deferred of the latest launch. A deferred ignores completes after the first, so
     * only the first update after a launch reaches the caller. Updates arriving with none set are
     * dropped.
     */
    private var flow: CompletableDeferred<LaunchFlowResult>? = null

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        flow?.complete(LaunchFlowResult(result, purchases))
    }

    private suspend fun connect(): BillingResult {
        // A ready client gets a made-up OK result, with no reconnect.
        if (client.isReady) return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The isActive check stops a late setup callback from resuming a cancelled or already
        // resumed continuation. A lost connection does nothing here; the next call finds the
        // client not ready and connects again.
        return suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    override suspend fun queryProductDetails(productIds: List<String>, type: BillingProductType): ProductDetailsResult {
        val connection = connect()
        // The details list is null; fetchProducts checks billingResult before reading it.
        if (!connection.isOk()) return ProductDetailsResult(connection, null)
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type.playType()).build()
        }
        return client.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
    }

    override suspend fun launchFlow(
        productDetails: ProductDetails,
        offerToken: String?,
        isOfferPersonalized: Boolean,
        obfuscatedAccountId: String?,
    ): LaunchFlowResult {
        val connection = connect()
        if (!connection.isOk()) return LaunchFlowResult(connection, null)
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        // The offer token picks a subscription offer; in-app purchases leave it out.
        if (offerToken != null) product.setOfferToken(offerToken)
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(product.build()))
            .setIsOfferPersonalized(isOfferPersonalized)
        if (obfuscatedAccountId != null) params.setObfuscatedAccountId(obfuscatedAccountId)
        // The deferred is stored before launching so that a listener callback during the launch
        // still finds it.
        val pending = CompletableDeferred<LaunchFlowResult>().also { flow = it }
        // Play's purchase UI is launched on the main thread over the current Activity.
        val result = withContext(Dispatchers.Main) { client.launchBillingFlow(activity(), params.build()) }
        // A failed launch returns at once; the stored deferred stays until the next launch
        // replaces it.
        if (!result.isOk()) return LaunchFlowResult(result, null)
        return pending.await()
    }

    override suspend fun queryPurchases(type: BillingProductType): PurchasesResult {
        val connection = connect()
        if (!connection.isOk()) return PurchasesResult(connection, emptyList())
        return client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type.playType()).build())
    }

    override suspend fun acknowledge(purchaseToken: String): BillingResult {
        val connection = connect()
        if (!connection.isOk()) return connection
        return client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build())
    }

    override suspend fun consume(purchaseToken: String): BillingResult {
        val connection = connect()
        if (!connection.isOk()) return connection
        // Only the result code is kept from the consume result.
        return client.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()).billingResult
    }
}
