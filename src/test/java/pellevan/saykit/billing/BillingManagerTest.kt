/*
 * Robolectric tests of BillingManager, built by createBillingManager over PlayStoreStandIn and
 * SayPayStandIn, with a live Activity for purchase flows. JUnit makes a new instance for each
 * test, so the store's catalogue and the manager's state start fresh every time. Tests that need
 * the service call enable first, since without it every entry point answers ServiceDisabled.
 * handle drives handlePurchaseResult through the AlertDialogs it shows, clicking the given buttons
 * in order and collecting each dialog's message.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.R

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class BillingManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val store = PlayStoreStandIn()
    private val manager = createBillingManager(app, { activity }, SayPayStandIn(), store)
    private val gems = ProductRequest("gems", BillingProductType.InApp)
    private val vip = ProductRequest("vip", BillingProductType.Subscription)
    private val ids = PurchaseIds("ab", null, null)
    /**
     * A verified SayPay purchase of gems with token "token", built directly so that
     * buildPurchaseModel and handlePurchaseResult can be tested without buying.
     */
    private val pair = CompletedPurchase(
        ProductInfo("gems", BillingProductType.InApp, Price(0.99, "USD")),
        PurchaseReceipt(BillingStore.SayPay, "gems", "order", null, "{}", "signature", "token"),
        true,
    )

    /**
     * Prices are given in micros: 990_000 is 0.99 USD and 4_990_000 is 4.99 USD, as a later test
     * checks. The null offer id makes t-base vip's base-plan offer.
     */
    init {
        store.addInApp("gems", 990_000, "USD")
        store.addSubscription("vip", 4_990_000, "USD", null to "t-base")
    }

    /**
     * updateState suspends, and runBlocking waits for it, so the service is enabled before the
     * test goes on.
     */
    private fun enable() = runBlocking { manager.updateState(enabled = true, isRestored = false) }

    /**
     * ShadowLog captures android.util.Log output, so tests can count and match the messages logged
     * under a tag.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Runs handlePurchaseResult, answering each dialog with [answers]; gives the result and the dialogs' messages. */
    private fun handle(result: PurchaseFlowResult, vararg answers: Int): Pair<BillingOutcome, List<String>> {
        val shown = mutableListOf<String>()
        // Dispatchers.Unconfined starts handlePurchaseResult at once on this thread. Anything it
        // shows before first suspending is already up when the loop looks for a dialog.
        val job = CoroutineScope(Dispatchers.Unconfined).async { manager.handlePurchaseResult(gems, result, OfferSelection(), ids) }
        for (answer in answers) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            shown += shadowOf(dialog).message.toString()
            // The reset comes before the click. A later getLatestAlertDialog then gives null until
            // handlePurchaseResult shows another dialog, which is what waitForDialog waits for and
            // what the final assertNull relies on.
            ShadowAlertDialog.reset()
            dialog.getButton(answer).performClick()
            // Runs the click handlers and any work posted to the main looper, so the coroutine can
            // resume.
            shadowOf(Looper.getMainLooper()).idle()
            // If the job did not finish after the click, this waits until it either ends or shows
            // its next dialog.
            if (!job.isCompleted) runBlocking { waitForDialog(job) }
        }
        // Fewer answers than dialogs leave the job unfinished, or a dialog up, and these checks
        // catch that.
        assertTrue(job.isCompleted)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        return job.getCompleted() to shown
    }

    /**
     * Polls every 10 ms, idling the main looper each time, and stops only when the job ends or a
     * new dialog appears; there is no time limit.
     */
    private suspend fun waitForDialog(job: Job) {
        while (!job.isCompleted && ShadowAlertDialog.getLatestAlertDialog() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun message(id: Int) = app.getString(id)

    @Test
    fun disabledServiceAnswersServiceDisabled() = runBlocking {
        // buildPurchaseModel is called on BillingManager itself, so it works whether the service
        // is enabled or not.
        val model = BillingManager.buildPurchaseModel(gems, pair)
        val codes = listOf(
            manager.getNonConfirmedProducts().error?.code,
            manager.getConfirmedProducts().error?.code,
            manager.fetchProducts(listOf(gems)).error()?.code,
            manager.purchase(gems, OfferSelection(), ids).error()?.code,
            manager.confirmPurchase(model).error()?.code,
        )
        assertEquals(List(5) { BillingErrorCode.ServiceDisabled }, codes)
    }

    @Test
    fun enabledServiceFetchesBuysAndListsPurchases() = runBlocking {
        enable()
        @Suppress("UNCHECKED_CAST")
        val products = manager.fetchProducts(listOf(gems, vip)).value as List<ProductInfo>
        assertEquals(listOf("gems" to 0.99, "vip" to 4.99), products.map { it.id to it.price.amount })
        assertEquals(listOf(SubscriptionOffer("t-base", true)), (products[1] as SubscriptionProduct).offers)

        // The store answers Unpaid unless set otherwise, so Pay is needed for this purchase to
        // complete.
        store.answer = PlayStoreStandIn.Answer.Pay
        val token = (manager.purchase(gems, OfferSelection(), ids).value as CompletedPurchase).details.token
        // The paid purchase is not yet confirmed, yet the test expects its token in both the
        // non-confirmed and the confirmed listing.
        assertEquals(listOf(token), manager.getNonConfirmedProducts().purchases!!.map { it.token })
        assertEquals(listOf(token), manager.getConfirmedProducts().purchases!!.map { it.token })

        // checkNonConfirmedPurchases launches work on appScope and returns at once. Joining
        // appScope's child jobs waits for that work, so exactly one more getNonConfirmedProducts
        // log line can be counted.
        val queries = logs("BillingManager").count { it.startsWith("getNonConfirmedProducts") }
        manager.checkNonConfirmedPurchases()
        manager.appScope.coroutineContext[Job]!!.children.forEach { it.join() }
        assertEquals(queries + 1, logs("BillingManager").count { it.startsWith("getNonConfirmedProducts") })
    }

    @Test
    fun makePurchaseRefusesSayPayOnlyAndBuysOtherOffersOnThePlatform() = runBlocking {
        enable()
        store.answer = PlayStoreStandIn.Answer.Pay
        // OfferSelection(null, PaymentMethod.SayPay) asks for SayPay, which is disabled here. The
        // expected answer is ServiceDisabled with method Platform, plus a single BillingErrors log
        // line. The default OfferSelection then buys through the Play store.
        val refused = manager.makePurchase(gems, OfferSelection(null, PaymentMethod.SayPay), ids)
        assertEquals(BillingErrorCode.ServiceDisabled to PaymentMethod.Platform, refused.failure.error()?.code to refused.method)
        assertTrue(logs("BillingErrors").single().contains("SayPay is disabled"))
        val bought = manager.makePurchase(gems, OfferSelection(), ids)
        assertEquals(PaymentMethod.Platform, bought.method)
        assertEquals(store.owned().single().purchaseToken, (bought.failure.value as CompletedPurchase).details.token)
    }

    @Test
    fun handledResultShowsTheDialogOfItsOutcome() {
        val ok = DialogInterface.BUTTON_POSITIVE
        val (success, successDialogs) = handle(PurchaseFlowResult(BillingOutcome(pair), PaymentMethod.Platform), ok)
        assertEquals("token", (success.value as PurchaseModel).token)
        assertEquals(listOf(message(R.string.sk_payments_purchase_success_message)), successDialogs)
        val expected = mapOf(
            BillingErrorCode.Cancelled to null,
            BillingErrorCode.InterruptedUnverified to R.string.sk_payments_purchase_interrupted_message,
            BillingErrorCode.AlreadyBoughtForCurrentPlayerUnverified to R.string.sk_payments_purchase_already_bought_message,
            BillingErrorCode.PendingForCurrentPlayer to R.string.sk_payments_purchase_pending_message,
            BillingErrorCode.Server to R.string.sk_payments_purchase_verification_failed_message,
            BillingErrorCode.Network to R.string.sk_payments_purchase_failed_message,
        )
        for ((code, dialog) in expected) {
            val result = PurchaseFlowResult(BillingError(code, null), PaymentMethod.Platform)
            // When the expected dialog is null, handle is given no answers, which also checks that
            // nothing stays shown.
            val (failure, shown) = if (dialog == null) handle(result) else handle(result, ok)
            assertEquals(code, failure.error()?.code)
            assertEquals(listOfNotNull(dialog?.let(::message)), shown)
        }
    }

    @Test
    fun sayPayFailureOffersARetryOnThePlatform() {
        enable()
        store.answer = PlayStoreStandIn.Answer.Pay
        // The remote config value is the string "true". It turns on the popup that offers the Play
        // store after a SayPay failure.
        manager.remoteConfig.runtime.saypay_fail_popup = "true"
        val failed = PurchaseFlowResult(BillingError(BillingErrorCode.Server, null), PaymentMethod.SayPay)
        val popup = message(R.string.sk_payments_purchase_failed_with_offer_message_gp)

        // Declining with the negative button keeps the SayPay Server error after one dialog.
        val (declined, declinedDialogs) = handle(failed, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(BillingErrorCode.Server, declined.error()?.code)
        assertEquals(listOf(popup), declinedDialogs)

        // Accepting retries on the Play store, which pays, and then shows the success dialog. That
        // makes two dialogs, so two answers are needed.
        val (retried, retriedDialogs) = handle(failed, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE)
        assertEquals(PaymentMethod.Platform, (retried.value as PurchaseModel).paymentMethod)
        assertEquals(listOf(popup, message(R.string.sk_payments_purchase_success_message)), retriedDialogs)

        // A SayPay purchase that the user cancelled shows no popup even with the config on.
        val (cancelled, cancelledDialogs) = handle(PurchaseFlowResult(BillingError(BillingErrorCode.Cancelled, null), PaymentMethod.SayPay))
        assertEquals(BillingErrorCode.Cancelled, cancelled.error()?.code)
        assertEquals(emptyList<String>(), cancelledDialogs)
    }

    @Test
    fun confirmFinishAndConsumeChangeTheStoresPurchases() = runBlocking {
        enable()
        store.answer = PlayStoreStandIn.Answer.Pay
        // Both purchases are paid and stay owned by the store. The vip purchase is made only so
        // that finishPurchase has a subscription to work on.
        val gemsPair = manager.purchase(gems, OfferSelection(), ids).value as CompletedPurchase
        manager.purchase(vip, OfferSelection(), ids)
        val model = BillingManager.buildPurchaseModel(gems, gemsPair)
        // confirmPurchase gives back the same model. It records the token in
        // processedPurchaseStorage and acknowledges gems but not vip, as the next assertion shows.
        assertEquals(model, manager.confirmPurchase(model).value)
        assertEquals(model.token, manager.productStore.deps.processedPurchaseStorage().find(model.token))
        // The destructuring relies on gems being listed before vip.
        val (gemsRecord, vipRecord) = manager.getConfirmedProducts().purchases!!
        assertEquals(true to false, gemsRecord.acknowledged to vipRecord.acknowledged)

        // Finishing without consume acknowledges vip, so every remaining purchase is acknowledged.
        manager.finishPurchase(vipRecord, FinishOptions(consume = false))
        assertTrue(manager.getConfirmedProducts().purchases!!.all { it.acknowledged })
        // Consuming gems by token and finishing vip with consume remove both from the store,
        // leaving the confirmed list empty rather than null.
        BillingManager.consumePurchase(manager, ConsumeTarget(gemsRecord.token))
        manager.finishPurchase(vipRecord, FinishOptions(consume = true))
        assertEquals(emptyList<PurchaseRecord>(), manager.getConfirmedProducts().purchases)
    }

    @Test
    fun purchaseModelTakesTheCompletedPurchasesFieldsAndSource() {
        // The model takes product id, type, currency and price from the product, and the receipt
        // fields from the details.
        val model = BillingManager.buildPurchaseModel(gems, pair)
        val expected = PurchaseModel("gems", BillingProductType.InApp, "USD", 0.99, PaymentMethod.SayPay, "{}", "token", "signature", "order")
        assertEquals(expected, model)
        // The receipt's source decides the method: SayPay gives PaymentMethod.SayPay, and Google
        // gives Platform.
        val google = CompletedPurchase(pair.product, pair.details.copy(source = BillingStore.Google), true)
        assertEquals(PaymentMethod.Platform, BillingManager.buildPurchaseModel(gems, google).paymentMethod)
    }
}
