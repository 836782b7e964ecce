/*
 * Value types passed between the manager, BillingContext and the store controller. A
 * BillingOutcome holds either a result or a BillingError in one untyped value, so callers check
 * error() before casting value. The enums name error codes, payment methods and dialog choices.
 * Request, offer and id objects carry what a purchase needs into the flow; product, receipt and
 * purchase classes carry what comes back. The three VerificationResult objects are what a
 * PurchaseVerifier returns.
 */
package pellevan.saykit.billing

/**
 * The outcome of a billing call: [value] is a [BillingError] when the call failed, otherwise what
 * the call produced (a [CompletedPurchase], a [PurchaseModel], a list of [ProductInfo]).
 */
class BillingOutcome(val value: Any) {
    /**
     * The as? cast gives null for any non-error value, lists included.
     */
    fun error(): BillingError? = value as? BillingError
}

/**
 * The message is null; only the code is set.
 */
fun failWith(code: BillingErrorCode): BillingOutcome = BillingOutcome(BillingError(code, null))

/** A remote flag is on when its text is "true", in any case. */
fun parseFlag(value: String?): Boolean = value.toBoolean()

data class BillingError(val code: BillingErrorCode, val message: String?) {
    // Errors built from a message alone take the Unknown code.
    constructor(message: String) : this(BillingErrorCode.Unknown, message)
}

/**
 * Cancelled, Redirect and AlreadyBoughtForCurrentPlayerUnverified are codes for which retrying on
 * the platform makes no sense; BillingManager skips its retry popup for them.
 */
enum class BillingErrorCode {
    Unknown,
    ServiceDisabled,
    Cancelled,
    ServiceDisconnected,
    ServiceUnavailable,
    BillingUnavailable,
    FeatureNotSupported,
    ProductNotSupported,
    DeveloperError,
    Network,
    Server,
    NonVerifiable,
    ValidationError,
    InvalidPurchase,
    Redirect,
    Pending,
    PendingForCurrentPlayer,
    InterruptedUnverified,
    EmptyForCurrentPlayer,
    SayPayUnavailable,
    AlreadyBoughtForCurrentPlayerUnverified,
}

enum class PaymentMethod {
    Platform,
    SayPay,
}

enum class UserChoice {
    Positive,
    Negative,
}

class ProductRequest(val id: String, val type: BillingProductType) {
    fun id(): String = id

    fun productType(): BillingProductType = type
}

/**
 * The defaults give no offer token, Platform payment and no personalisation, as OfferSelection()
 * does in the example.
 */
class OfferSelection(
    private val offerToken: String? = null,
    private val paymentMethod: PaymentMethod = PaymentMethod.Platform,
    private val personalized: Boolean = false,
) {
    fun token(): String? = offerToken

    fun method(): PaymentMethod = paymentMethod

    fun isOfferPersonalized(): Boolean = personalized

    companion object {
        /** The same offer, paid on the platform. */
        fun fromOffer(offer: OfferSelection): OfferSelection =
            OfferSelection(offer.offerToken, PaymentMethod.Platform, offer.personalized)
    }
}

class PurchaseIds(
    private val abTest: String? = null,
    private val targetTest: String? = null,
    private val targetSegment: String? = null,
) {
    fun abTest(): String? = abTest

    fun targetTest(): String? = targetTest

    fun targetSegment(): String? = targetSegment
}

/**
 * The outcome is named failure, but it may hold any value; the secondary constructor wraps a bare
 * error.
 */
class PurchaseFlowResult(val failure: BillingOutcome, val method: PaymentMethod) {
    constructor(error: BillingError, method: PaymentMethod) : this(BillingOutcome(error), method)
}

/**
 * The amount is in currency units, e.g. 0.99, as converted from micros by ProductInfoFactory.
 */
data class Price(val amount: Double, val currency: String)

open class ProductInfo(val id: String, val type: BillingProductType, val price: Price)

/**
 * price is that of the main offer's last pricing phase; offers lists every offer the store
 * returned.
 */
class SubscriptionProduct(
    id: String,
    type: BillingProductType,
    price: Price,
    val offers: List<SubscriptionOffer>,
) : ProductInfo(id, type, price)

/**
 * isBasePlan is true when the store gave the offer no offerId.
 */
data class SubscriptionOffer(val token: String, val isBasePlan: Boolean)

/** A store purchase as listed by getNonConfirmedProducts and getConfirmedProducts. */
data class PurchaseRecord(val productId: String, val token: String, val orderId: String?, val acknowledged: Boolean)

/**
 * As getPurchases builds it, exactly one of purchases and error is non-null.
 */
data class ProductsResult(val purchases: List<PurchaseRecord>?, val error: BillingError?)

/** [consume] finishes a purchase by consuming it, otherwise by acknowledging it. */
data class FinishOptions(val consume: Boolean)

data class ConsumeTarget(val token: String)

/** What a store returned for a purchase: [receipt] is its original JSON. */
data class PurchaseReceipt(
    val source: BillingStore,
    val productId: String,
    val orderId: String?,
    val payload: String?,
    val receipt: String,
    val signature: String,
    val token: String,
)

/** A purchased product with its receipt; [verified] when the validation server passed it. */
class CompletedPurchase(val product: ProductInfo, val details: PurchaseReceipt, val verified: Boolean)

/**
 * confirmInternal acknowledges by token and records that token as processed.
 */
data class PurchaseModel(
    val productId: String,
    val type: BillingProductType,
    val currencyCode: String,
    val price: Double,
    val paymentMethod: PaymentMethod,
    val receipt: String,
    val token: String,
    val signature: String,
    val orderId: String?,
)

sealed interface VerificationResult

object VerificationUnavailable : VerificationResult

object VerificationRejected : VerificationResult

object VerificationPassed : VerificationResult
