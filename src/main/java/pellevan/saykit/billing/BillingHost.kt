/*
 * Wires the billing stack together. BillingHost lists the services a BillingManager draws on, and
 * BillingContext implements them by turning Play store calls into BillingOutcome or ProductsResult
 * values. createBillingManager builds every piece once from a Context and an Activity provider.
 * BillingErrors logs through the same BillingLogger as everything else, which writes to
 * android.util.Log. BillingContext reads the store client from the controller's deps, so both
 * always use one client. Dialogs suspend their caller on the main thread until the user answers.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import androidx.room.Room
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.BillingDatabase
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

interface BillingManagerApi

/** The parts BillingManager works with. */
interface BillingHost {
    val logger: BillingLogger
    val appScope: CoroutineScope
    val coroutines: BillingCoroutines
    val productStore: BillingPurchaseController
    val paymentFlows: PaymentFlows
    val errors: BillingErrors
    val remoteConfig: RemoteConfig
    val dialogs: BillingDialogs
}

/** SayPay's payment flow, handed in by the host app. */
interface PaymentFlows {
    suspend fun start(product: ProductInfo, token: String, sayPayOnly: Boolean, ids: PurchaseIds): BillingOutcome
}

/**
 * createBillingManager passes lazyOf(Dispatchers.IO) for both, so nothing is deferred there.
 */
class BillingCoroutines(val dispatcher: Lazy<CoroutineDispatcher>, val context: Lazy<CoroutineContext>)

class BillingLogger {
    /**
     * A null message logs as empty text, e.g. "purchase_failed: ".
     */
    fun logEvent(tag: String, event: String, message: String?) {
        Log.i(tag, "$event: ${message.orEmpty()}")
    }

    fun logFailure(tag: String, event: String, message: String) {
        Log.e(tag, "$event: $message")
    }

    /**
     * Same info-level output as logEvent.
     */
    fun log(tag: String, event: String, message: String) {
        logEvent(tag, event, message)
    }
}

class BillingErrors(private val logger: BillingLogger) {
    /**
     * configId becomes the event name. From handleError for a fetch this logs "fetchProducts:
     * fetchProducts: BillingError(...)" at error level.
     */
    fun report(error: BillingError, message: String, configId: String) {
        logger.logFailure(TAG, configId, "$message: $error")
    }

    fun reportPurchaseFailed(productId: String) {
        logger.logEvent(TAG, "purchase_failed", productId)
    }

    /**
     * Logs the choice and product together, e.g. "Negative gems_100".
     */
    fun reportPurchase(choice: UserChoice, productId: String) {
        logger.logEvent(TAG, "purchase_failed_popup", "$choice $productId")
    }

    private companion object {
        const val TAG = "BillingErrors"
    }
}

/** Flags from the host app's remote config, as text; each is off until set. */
class RuntimeConfig {
    /**
     * Kept as text; parseFlag treats null and anything other than "true" (in any case) as off.
     */
    var saypay_fail_popup: String? = null
    var purchase_uid_enabled: String? = null
    var strict_verification_enabled: String? = null
}

class RemoteConfig(val runtime: RuntimeConfig = RuntimeConfig())

/** Alert dialogs on the current Activity; each call suspends until a button is pressed. */
class BillingDialogs(private val activity: () -> Activity) {
    /**
     * Switching to Main.immediate lets the builder and show() run on the UI thread. The
     * continuation resumes exactly once: Positive from the positive button, and Negative from the
     * negative button or from cancelling the dialog. Without a negative button, cancelling is the
     * only way to get Negative.
     */
    suspend fun show(title: Int, message: Int, positive: Int, negative: Int? = null): UserChoice =
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { continuation ->
                val builder = AlertDialog.Builder(activity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive) { _, _ -> continuation.resume(UserChoice.Positive) }
                    .setOnCancelListener { continuation.resume(UserChoice.Negative) }
                if (negative != null) {
                    builder.setNegativeButton(negative) { _, _ -> continuation.resume(UserChoice.Negative) }
                }
                builder.show()
            }
        }

    /**
     * Shows a one-button dialog and still waits for the press or a cancel; the choice is
     * discarded.
     */
    suspend fun showMessage(title: Int, message: Int, action: Int) {
        show(title, message, action)
    }
}

/** BillingManager's host, whose store work runs on Google Play. */
class BillingContext(
    override val logger: BillingLogger,
    override val appScope: CoroutineScope,
    override val coroutines: BillingCoroutines,
    override val productStore: BillingPurchaseController,
    override val paymentFlows: PaymentFlows,
    override val errors: BillingErrors,
    override val remoteConfig: RemoteConfig,
    override val dialogs: BillingDialogs,
) : BillingHost {
    /**
     * Read from the controller's deps on every access, never cached here.
     */
    private val store: BillingClientApi
        get() = productStore.deps.billingClientApi()

    /**
     * Queries each type in enum order, InApp then Subscription. The first non-OK result returns a
     * null list with the mapped error and drops records already gathered. For example, two in-app
     * purchases followed by a failing subscription query give ProductsResult(null, error).
     */
    suspend fun getPurchases(): ProductsResult {
        val records = mutableListOf<PurchaseRecord>()
        for (type in BillingProductType.entries) {
            val result = store.queryPurchases(type)
            if (!result.billingResult.isOk()) {
                return ProductsResult(null, BillingErrorMapper.map(result.billingResult, "getPurchases"))
            }
            result.purchasesList.mapTo(records) {
                // Each record takes only the purchase's first product id.
                PurchaseRecord(it.products.first(), it.purchaseToken, it.orderId, it.isAcknowledged)
            }
        }
        return ProductsResult(records, null)
    }

    suspend fun fetchProductDetails(products: List<ProductRequest>): BillingOutcome = productStore.fetchProducts(products)

    suspend fun executePurchase(request: ProductRequest, offer: OfferSelection, ids: PurchaseIds): BillingOutcome =
        productStore.purchase(request, offer, ids)

    /** Acknowledges the purchase and records its token as processed. */
    suspend fun confirmInternal(purchase: PurchaseModel): BillingOutcome {
        val result = store.acknowledge(purchase.token)
        // On failure the token is not stored; on success the same PurchaseModel is the outcome's
        // value.
        if (!result.isOk()) return failure(result, "confirmPurchase")
        productStore.deps.processedPurchaseStorage().add(purchase.token)
        return BillingOutcome(purchase)
    }

    suspend fun finishInternal(record: PurchaseRecord, options: FinishOptions) {
        // A failure is logged and reported through handleError, but nothing is returned, so
        // callers see it only in the logs.
        val result = if (options.consume) store.consume(record.token) else store.acknowledge(record.token)
        if (!result.isOk()) failure(result, "finishPurchase")
    }

    suspend fun consumeInternal(target: ConsumeTarget) {
        val result = store.consume(target.token)
        if (!result.isOk()) failure(result, "consumePurchase")
    }

    /**
     * The operation name is used as both the log tag and the reported name.
     */
    private fun failure(result: BillingResult, operation: String): BillingOutcome =
        productStore.handleError(BillingErrorMapper.map(result, operation), operation, operation)
}

/**
 * Builds the billing stack for a host app: the purchase database, the Google Play store (the real
 * Play Billing client unless [billingClientApi] is given), no purchase validation unless a
 * [verifier] is given, and SayPay's [paymentFlows]. Dialogs and purchase flows show on [activity].
 */
fun createBillingManager(
    context: Context,
    activity: () -> Activity,
    paymentFlows: PaymentFlows,
    billingClientApi: BillingClientApi = PlayBillingClientApi(context, activity),
    verifier: PurchaseVerifier? = null,
): BillingManager {
    val logger = BillingLogger()
    val errors = BillingErrors(logger)
    val remoteConfig = RemoteConfig()
    // One preferences file serves both the uid provider and the processed-token storage, under
    // different keys.
    val preferences = context.getSharedPreferences("saykit_billing", Context.MODE_PRIVATE)
    val database = Room.databaseBuilder(context, BillingDatabase::class.java, "saykit_billing.db").build()
    // The arguments follow PurchaseDeps' constructor order.
    val deps = PurchaseDeps(
        logger,
        billingClientApi,
        PurchaseRepository(database.purchaseRequestDao()),
        PurchaseUidProvider(preferences),
        RemoteConfigProvider(remoteConfig),
        ProcessedPurchaseStorage(preferences),
        PurchaseAnalytics(logger),
    )
    // SupervisorJob keeps one failing child coroutine from cancelling the others in the app scope.
    return BillingManager(
        BillingContext(
            logger,
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            BillingCoroutines(lazyOf(Dispatchers.IO), lazyOf(Dispatchers.IO)),
            BillingPurchaseController(deps, errors, verifier),
            paymentFlows,
            errors,
            remoteConfig,
            BillingDialogs(activity),
        ),
    )
}
