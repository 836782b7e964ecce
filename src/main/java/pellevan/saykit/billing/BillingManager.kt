/*
 * Coordinates billing for the app by forwarding work to a BillingContext, and reaches helpers such
 * as logger, dialogs, productStore and coroutines through the BillingHost delegation to that same
 * context. Most calls first check the serviceEnabled flag, which updateState sets, and return a
 * ServiceDisabled error until it is true. Purchase queries, confirm, finish and consume share one
 * Mutex, so only one of them runs against the context at a time. A purchase runs through
 * makePurchase, which picks SayPay or the platform store. handlePurchaseResult then may offer one
 * retry, converts the result with buildPurchaseModel and shows the matching dialog.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.R
import pellevan.shared.util.emptyString

public class BillingManager(
    private val context: BillingContext
) : BillingManagerApi, BillingHost by context {

    private var purchaseInProgress: Boolean = false
    /**
     * Only updateState sets this flag; while it is false, every query, fetch, purchase and confirm
     * returns ServiceDisabled without touching the context.
     */
    private var serviceEnabled: Boolean = false
    private var restored: Boolean = false
    /**
     * While this is false, makePurchase rejects offers whose method is SayPay and sends every
     * other offer straight to the platform store.
     */
    private var sayPayEnabled: Boolean = false
    private var cleanup: () -> Unit = {}
    /**
     * kotlinx Mutex is not reentrant, so a method that holds this lock must not call another
     * locked method here, or it suspends forever.
     */
    private val mutex: Mutex = Mutex()

    public val busyState: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Fire-and-forget: the query runs on appScope and its ProductsResult is dropped, so callers
     * see only the log event.
     */
    public fun checkNonConfirmedPurchases(): Unit {
        logger.logEvent("BillingManager", "onNonConfirmedPurchasesFound", null)
        appScope.launch(coroutines.dispatcher.value) {
            getNonConfirmedProducts()
        }
    }

    /**
     * Must run before any other call succeeds, because all gated methods read serviceEnabled; the
     * fields are written on coroutines.context.
     */
    public suspend fun updateState(
        enabled: Boolean,
        isRestored: Boolean,
    ): Unit {
        withContext(coroutines.context.value) {
            purchaseInProgress = false
            serviceEnabled = enabled
            restored = isRestored
        }
    }

    public suspend fun getNonConfirmedProducts(): ProductsResult {
        // The flag is read outside the lock, so a concurrent updateState can change it between
        // this check and the query.
        if (!serviceEnabled) return ProductsResult(null, BillingError(BillingErrorCode.ServiceDisabled, null))
        return mutex.withLock {
            val result = withContext(coroutines.context.value) {
                context.getPurchases()
            }
            withContext(coroutines.context.value) {
                logger.logEvent("BillingManager", "getNonConfirmedProducts", result.error?.toString())
            }
            result
        }
    }

    /**
     * Runs the same getPurchases query as getNonConfirmedProducts and differs only in the logged
     * event name.
     */
    public suspend fun getConfirmedProducts(): ProductsResult {
        if (!serviceEnabled) return ProductsResult(null, BillingError(BillingErrorCode.ServiceDisabled, null))
        return mutex.withLock {
            val result = withContext(coroutines.context.value) {
                context.getPurchases()
            }
            withContext(coroutines.context.value) {
                logger.logEvent("BillingManager", "getConfirmedProducts", result.error?.toString())
            }
            result
        }
    }

    /**
     * Not guarded by the mutex, so it can overlap with locked purchase queries or confirms.
     */
    public suspend fun fetchProducts(products: List<ProductRequest>): BillingOutcome {
        if (!serviceEnabled) return failWith(BillingErrorCode.ServiceDisabled)
        val result = withContext(coroutines.context.value) {
            context.fetchProductDetails(products)
        }
        withContext(coroutines.context.value) {
            logger.logEvent("BillingManager", "fetchProducts", result.error()?.toString())
        }
        return result
    }

    public suspend fun purchase(request: ProductRequest, offer: OfferSelection, ids: PurchaseIds): BillingOutcome {
        if (!serviceEnabled) return failWith(BillingErrorCode.ServiceDisabled)
        val result = withContext(coroutines.context.value) {
            context.executePurchase(request, offer, ids)
        }
        withContext(coroutines.context.value) {
            logger.logEvent("BillingManager", "purchase", result.error()?.toString())
        }
        return result
    }

    /**
     * Returns the chosen payment method together with the outcome, where failure holds the outcome
     * whether it succeeded or not. Example: with SayPay enabled and a SayPay offer, an error from
     * paymentFlows.start is returned as is. With a non-Platform, non-SayPay offer, a Redirect
     * error from SayPay falls through to the platform purchase.
     */
    public suspend fun makePurchase(
        request: ProductRequest,
        offer: OfferSelection,
        ids: PurchaseIds,
    ): PurchaseFlowResult {
        if (!sayPayEnabled) {
            if (offer.method() == PaymentMethod.SayPay) {
                val error = BillingError(BillingErrorCode.ServiceDisabled, null)
                logger.logFailure("BillingManager", "makePurchase", "SayPay is disabled")
                errors.report(error, "SayPay is disabled", configId = "purchase")
                return PurchaseFlowResult(error, PaymentMethod.Platform)
            }
        }
        var method: PaymentMethod = PaymentMethod.Platform
        var failure: BillingOutcome? = null
        if (sayPayEnabled) {
            if (offer.method() != PaymentMethod.Platform) {
                // A missing pending token is passed on as emptyString rather than null.
                val token = productStore.getPendingToken() ?: emptyString
                val products = productStore.fetchProducts(listOf(request))
                // products.value holds either a BillingError or an Iterable of ProductInfo; any
                // other type makes the cast below throw.
                val error = products.value as? BillingError
                if (error != null) return PurchaseFlowResult(error, PaymentMethod.Platform)
                val list = products.value as Iterable<ProductInfo>
                val product = list.find { it.id == request.id }
                if (product != null) {
                    method = PaymentMethod.SayPay
                    // The boolean makes the SayPay flow strict only when the offer asks for SayPay
                    // explicitly.
                    failure = paymentFlows.start(product, token, offer.method() == PaymentMethod.SayPay, ids)
                } else {
                    val notFound = BillingError("Failed to find product")
                    logger.logEvent("BillingManager", "makePurchase", "Failed to find product ${request.id}")
                    errors.report(notFound, "fetchProducts", configId = "purchase")
                    return PurchaseFlowResult(notFound, PaymentMethod.Platform)
                }
            }
        }
        // SayPay offers never fall back. Other offers go to the platform store when SayPay was not
        // tried or failed with one of the listed codes, and any other SayPay result is kept.
        if (offer.method() != PaymentMethod.SayPay) {
            val code = failure?.error()?.code
            if (failure == null || code == BillingErrorCode.Redirect || code == BillingErrorCode.ProductNotSupported || code == BillingErrorCode.ServiceDisabled || code == BillingErrorCode.SayPayUnavailable) {
                failure = productStore.purchase(request, offer, ids)
                method = PaymentMethod.Platform
            }
        }
        // Every path that reaches here has assigned failure, either from paymentFlows.start or
        // from productStore.purchase.
        return PurchaseFlowResult(failure!!, method)
    }

    /**
     * The retry popup is shown only for a SayPay error while the remote saypay_fail_popup flag
     * parses true. Accepting it replaces the result with a second makePurchase run, and declining
     * sets skipped, which suppresses every result dialog.
     */
    public suspend fun handlePurchaseResult(
        request: ProductRequest,
        result: PurchaseFlowResult,
        offer: OfferSelection,
        ids: PurchaseIds,
    ): BillingOutcome {
        var second: PurchaseFlowResult? = null
        var skipped = false
        if (result.failure.value is BillingError && result.method == PaymentMethod.SayPay) {
            if (parseFlag(remoteConfig.runtime.saypay_fail_popup)) {
                val error = result.failure.error()
                if (error != null) {
                    // Three error codes never get the retry offer
                    val code = error.code
                    if (code != BillingErrorCode.Cancelled && code != BillingErrorCode.Redirect &&
                        code != BillingErrorCode.AlreadyBoughtForCurrentPlayerUnverified
                    ) {
                        errors.reportPurchaseFailed(request.id)
                        val value = dialogs.show(
                            R.string.sk_payments_purchase_failed_with_offer_title,
                            R.string.sk_payments_purchase_failed_with_offer_message_gp,
                            R.string.sk_payments_purchase_failed_with_offer_positive,
                            R.string.sk_payments_purchase_failed_with_offer_negative,
                        )
                        errors.reportPurchase(value, request.id)
                        if (value != UserChoice.Positive) {
                            skipped = true
                        } else {
                            second = makePurchase(request, OfferSelection.fromOffer(offer), ids)
                        }
                    }
                }
            }
        }
        // When a retry ran, its outcome wins over the first one.
        val candidate = (second ?: result).failure
        val produced = candidate.value
        val error = produced as? BillingError
        // A non-error value is expected to be a CompletedPurchase; any other type throws
        // ClassCastException.
        val purchase = error ?: buildPurchaseModel(request, produced as CompletedPurchase)
        val outcome = BillingOutcome(purchase)
        // Success shows the success message. Cancelled and Redirect show nothing, each listed code
        // gets its own dialog, and all other codes get the generic failure dialog.
        if (!skipped) {
            val outcomeError = outcome.value as? BillingError
            if (outcomeError == null) {
                dialogs.showMessage(
                    R.string.sk_payments_purchase_success_title,
                    R.string.sk_payments_purchase_success_message,
                    R.string.sk_payments_purchase_success_action,
                )
            } else when (outcomeError.code) {
                BillingErrorCode.Cancelled,
                BillingErrorCode.Redirect -> {
                }

                BillingErrorCode.InterruptedUnverified -> {
                    dialogs.show(
                        R.string.sk_payments_purchase_interrupted_title,
                        R.string.sk_payments_purchase_interrupted_message,
                        R.string.sk_payments_purchase_failed_action,
                    )
                }

                BillingErrorCode.AlreadyBoughtForCurrentPlayerUnverified -> {
                    dialogs.show(
                        R.string.sk_payments_purchase_already_bought_title,
                        R.string.sk_payments_purchase_already_bought_message,
                        R.string.sk_payments_purchase_failed_action,
                    )
                }

                BillingErrorCode.EmptyForCurrentPlayer,
                BillingErrorCode.PendingForCurrentPlayer -> {
                    dialogs.show(
                        R.string.sk_payments_purchase_pending_title,
                        R.string.sk_payments_purchase_pending_message,
                        R.string.sk_payments_purchase_pending_action,
                    )
                }

                BillingErrorCode.Server,
                BillingErrorCode.NonVerifiable -> {
                    dialogs.show(
                        R.string.sk_payments_purchase_verification_failed_title,
                        R.string.sk_payments_purchase_verification_failed_message,
                        R.string.sk_payments_purchase_pending_action,
                    )
                }

                else -> {
                    dialogs.show(
                        R.string.sk_payments_purchase_failed_title,
                        R.string.sk_payments_purchase_failed_message,
                        R.string.sk_payments_purchase_failed_action,
                    )
                }
            }
        }
        return outcome
    }

    /**
     * Held under the lock so the confirm cannot interleave with purchase queries, finish or
     * consume.
     */
    public suspend fun confirmPurchase(purchase: PurchaseModel): BillingOutcome {
        if (!serviceEnabled) return failWith(BillingErrorCode.ServiceDisabled)
        return mutex.withLock {
            withContext(coroutines.context.value) {
                context.confirmInternal(purchase)
            }
        }
    }

    /**
     * Unlike confirmPurchase, this does not check serviceEnabled and always reaches the context.
     */
    public suspend fun finishPurchase(record: PurchaseRecord, options: FinishOptions): Unit {
        mutex.withLock {
            withContext(coroutines.context.value) {
                context.finishInternal(record, options)
            }
        }
    }

    public companion object {
        @JvmStatic
        public fun buildPurchaseModel(request: ProductRequest, pair: CompletedPurchase): PurchaseModel {
            val product = pair.product
            val details = pair.details
            // Only the second purchase source goes through SayPay
            val paymentMethod = when (details.source) {
                BillingStore.Google -> PaymentMethod.Platform
                BillingStore.SayPay -> PaymentMethod.SayPay
            }
            return PurchaseModel(
                productId = product.id,
                type = request.type,
                currencyCode = product.price.currency,
                price = product.price.amount,
                paymentMethod = paymentMethod,
                receipt = details.receipt,
                token = details.token,
                signature = details.signature,
                orderId = details.orderId,
            )
        }

        /**
         * The companion can read the private mutex and context, so this consume takes the same
         * lock as the instance methods. It skips the serviceEnabled check.
         */
        @JvmStatic
        public suspend fun consumePurchase(
            manager: BillingManager,
            target: ConsumeTarget,
        ): Unit {
            manager.mutex.withLock {
                withContext(manager.coroutines.context.value) {
                    manager.context.consumeInternal(target)
                }
            }
        }
    }
}
