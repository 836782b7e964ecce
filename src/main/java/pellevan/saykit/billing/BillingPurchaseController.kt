/*
 * Adapts Google Play Billing to the project's types. BillingClientApi is the layer over Play that
 * every store call goes through. The controller groups product requests by type, queries their
 * details and turns each into ProductInfo via ProductInfoFactory. Non-OK responses go through
 * BillingErrorMapper and handleError. Purchases run through GooglePurchaseLambda with the
 * controller itself. PurchaseDeps bundles the logger, client, request repository, uid, config,
 * processed-token storage and analytics the flow draws on. The uid and processed tokens are kept
 * in SharedPreferences.
 */
package pellevan.saykit.billing

import android.content.SharedPreferences
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import java.util.UUID

/**
 * The project's view of Google Play Billing. Results carry Play's own BillingResult.
 */
interface BillingClientApi {
    suspend fun queryProductDetails(productIds: List<String>, type: BillingProductType): ProductDetailsResult

    suspend fun launchFlow(
        productDetails: ProductDetails,
        offerToken: String?,
        isOfferPersonalized: Boolean,
        obfuscatedAccountId: String?,
    ): LaunchFlowResult

    suspend fun queryPurchases(type: BillingProductType): PurchasesResult

    suspend fun acknowledge(purchaseToken: String): BillingResult

    suspend fun consume(purchaseToken: String): BillingResult
}

/**
 * purchases is null when the flow failed to connect or launch.
 */
class LaunchFlowResult(val billingResult: BillingResult, val purchases: List<Purchase>?)

/**
 * Only OK counts as success; ITEM_ALREADY_OWNED and every other code is a failure.
 */
fun BillingResult.isOk(): Boolean = responseCode == BillingClient.BillingResponseCode.OK

/** Play's name for the product type. */
fun BillingProductType.playType(): String =
    if (this == BillingProductType.Subscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

/** Asks the purchase-validation server about a purchase. */
fun interface PurchaseVerifier {
    suspend fun verify(purchase: Purchase, product: ProductInfo): VerificationResult
}

/** The Google Play store: runs purchases and fetches products. */
class BillingPurchaseController(
    val deps: PurchaseDeps,
    private val errors: BillingErrors,
    private val verifier: PurchaseVerifier?,
) {
    fun startStep(step: PurchaseStartStep) {
        deps.logger().logEvent("GoogleBilling", "step", step.toString())
    }

    /** Logs and reports the error, and returns it as the failure of the operation. */
    fun handleError(error: BillingError, operationTag: String, operationName: String): BillingOutcome {
        // The error is logged twice: here under GoogleBilling, and again through errors.report
        // under BillingErrors.
        deps.logger().logFailure("GoogleBilling", operationTag, "error=$error operation=$operationName")
        errors.report(error, operationName, configId = operationTag)
        return BillingOutcome(error)
    }

    /** Null when no validation server is configured. */
    suspend fun verifyPurchase(purchase: Purchase, product: ProductInfo): VerificationResult? =
        verifier?.verify(purchase, product)

    suspend fun purchase(request: ProductRequest, offer: OfferSelection, ids: PurchaseIds): BillingOutcome =
        GooglePurchaseLambda(this, "purchase", request, offer, "purchase", ids).invoke() as BillingOutcome

    /** The products of [requests] that the store sells, as a list of ProductInfo. */
    suspend fun fetchProducts(requests: List<ProductRequest>): BillingOutcome {
        val products = mutableListOf<ProductInfo>()
        // groupBy keeps the order in which types first appear. Since ProductTypeMapper returns its
        // input, the groups follow the request types. For example, [gems InApp, vip Subscription]
        // makes two queries. A failure on the second discards the products from the first.
        for ((type, group) in requests.groupBy { ProductTypeMapper.map(it.productType()) }) {
            val result = deps.billingClientApi().queryProductDetails(group.map { it.id() }, type)
            if (!result.billingResult.isOk()) {
                return handleError(BillingErrorMapper.map(result.billingResult, "fetchProducts"), "fetchProducts", "fetchProducts")
            }
            // A null details list counts as empty. Ids the store does not know are simply absent.
            // Details without a price or offers are dropped by the null from create.
            result.productDetailsList.orEmpty().mapNotNullTo(products) { ProductInfoFactory.create(it, type, type) }
        }
        return BillingOutcome(products)
    }

    /** The token of a purchase still pending on the store, if any. */
    suspend fun getPendingToken(): String? =
        deps.billingClientApi().queryPurchases(BillingProductType.InApp).purchasesList
            .firstOrNull { it.purchaseState == Purchase.PurchaseState.PENDING }?.purchaseToken
}

object PurchaseStartStep

/** What the purchase flow runs on. */
class PurchaseDeps(
    private val logger: BillingLogger,
    private val billingClientApi: BillingClientApi,
    private val purchaseRepository: PurchaseRepository,
    private val purchaseUidProvider: PurchaseUidProvider,
    private val remoteConfig: RemoteConfigProvider,
    private val processedPurchaseStorage: ProcessedPurchaseStorage,
    private val purchaseAnalytics: PurchaseAnalytics,
) {
    /**
     * Reading value gives the current clock each time.
     */
    val currentTime: CurrentTime = CurrentTime

    fun logger(): BillingLogger = logger

    fun billingClientApi(): BillingClientApi = billingClientApi

    fun purchaseRepository(): PurchaseRepository = purchaseRepository

    fun purchaseUidProvider(): PurchaseUidProvider = purchaseUidProvider

    fun remoteConfig(): RemoteConfigProvider = remoteConfig

    fun processedPurchaseStorage(): ProcessedPurchaseStorage = processedPurchaseStorage

    fun purchaseAnalytics(): PurchaseAnalytics = purchaseAnalytics
}

/** The current time in milliseconds, read afresh each time. */
object CurrentTime {
    val value: Long
        get() = System.currentTimeMillis()
}

class RemoteConfigProvider(val config: RemoteConfig)

/** The uid that identifies this install's purchases to the store, made once and kept. */
class PurchaseUidProvider(private val preferences: SharedPreferences) {
    /**
     * The first read makes a random UUID and stores it with apply(), which writes asynchronously;
     * later reads return the stored text.
     */
    val uid: String
        get() = preferences.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }

    private companion object {
        const val KEY = "purchase_uid"
    }
}

/** Tokens of purchases that have been confirmed. */
class ProcessedPurchaseStorage(private val preferences: SharedPreferences) {
    /**
     * Returns the token itself when stored, or null otherwise.
     */
    fun find(purchaseToken: String): String? = purchaseToken.takeIf { it in tokens() }

    fun add(purchaseToken: String) {
        // The plus builds a new set instead of changing the one SharedPreferences returned, which
        // must not be modified. Adding a token already there leaves the set unchanged.
        preferences.edit().putStringSet(KEY, tokens() + purchaseToken).apply()
    }

    /**
     * An absent key reads as an empty set.
     */
    private fun tokens(): Set<String> = preferences.getStringSet(KEY, null).orEmpty()

    private companion object {
        const val KEY = "processed_purchases"
    }
}

class PurchaseAnalytics(private val logger: BillingLogger) {
    fun trackPurchaseCanceled(productId: String) {
        logger.logEvent(TAG, "purchase_canceled", productId)
    }

    fun trackPurchase(product: ProductInfo, purchase: Purchase, abTest: String?, targetTest: String?, targetSegment: String?) {
        // Logs e.g. "gems_100 0.99 USD order=... abTest=example targetTest=null
        // targetSegment=null".
        logger.logEvent(
            TAG,
            "purchase",
            "${product.id} ${product.price.amount} ${product.price.currency} order=${purchase.orderId} " +
                "abTest=$abTest targetTest=$targetTest targetSegment=$targetSegment",
        )
    }

    companion object {
        const val TAG = "PurchaseAnalytics"
    }
}

/** A request already names the store's product type. */
object ProductTypeMapper {
    fun map(type: BillingProductType): BillingProductType = type
}

object BillingErrorMapper {
    /**
     * Translates Play response codes into error codes; unlisted ones such as ERROR become Unknown.
     * The message keeps the tag, the raw response code and Play's debug message, e.g.
     * "getPurchases: <code> <debug text>".
     */
    fun map(result: BillingResult, logTag: String): BillingError {
        val code = when (result.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> BillingErrorCode.Cancelled
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> BillingErrorCode.ServiceDisconnected
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> BillingErrorCode.ServiceUnavailable
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> BillingErrorCode.BillingUnavailable
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> BillingErrorCode.FeatureNotSupported
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> BillingErrorCode.ProductNotSupported
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> BillingErrorCode.DeveloperError
            BillingClient.BillingResponseCode.NETWORK_ERROR -> BillingErrorCode.Network
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> BillingErrorCode.AlreadyBoughtForCurrentPlayerUnverified
            else -> BillingErrorCode.Unknown
        }
        return BillingError(code, "$logTag: ${result.responseCode} ${result.debugMessage}")
    }
}

object ProductInfoFactory {
    /** Null when the details carry no price (in-app) or no offers (subscription). */
    fun create(details: ProductDetails, type: BillingProductType, billingType: BillingProductType): ProductInfo? =
        when (billingType) {
            // In-app prices come from the one-time offer; 990_000 micros become 0.99.
            BillingProductType.InApp -> details.oneTimePurchaseOfferDetails?.let {
                ProductInfo(details.productId, type, Price(it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode))
            }
            BillingProductType.Subscription -> {
                val offers = details.subscriptionOfferDetails.orEmpty()
                // The main offer is the base plan (no offerId), or else the first offer.
                val main = offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull()
                // The last phase is taken because it follows any introductory phases.
                val phase = main?.pricingPhases?.pricingPhaseList?.lastOrNull()
                if (phase == null) {
                    null
                } else {
                    SubscriptionProduct(
                        details.productId,
                        type,
                        Price(phase.priceAmountMicros / 1_000_000.0, phase.priceCurrencyCode),
                        offers.map { SubscriptionOffer(it.offerToken, it.offerId == null) },
                    )
                }
            }
        }
}
