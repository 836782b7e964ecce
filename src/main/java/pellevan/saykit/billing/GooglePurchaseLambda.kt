/*
 * Runs one Google Play purchase from start to finish. It queries the product details, saves the
 * product and a pending purchase request, launches the billing flow, and, after a user cancel,
 * tries to recover an interrupted purchase. It then records the purchase token, tracks it and
 * verifies it. The class only holds the inputs for one request; every collaborator comes from
 * owner.deps, and every non-cancel failure goes through owner.handleError. The request is saved
 * before the flow launches, then removed on failure or completed after tracking.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

/**
 * Holds the inputs for a single purchase attempt. operationTag and operationName label the log
 * lines and the errors passed to handleError.
 */
class GooglePurchaseLambda(
    private val owner: BillingPurchaseController,
    private val operationTag: String,
    private val request: ProductRequest,
    private val offerInfo: OfferSelection,
    private val operationName: String,
    private val purchaseIds: PurchaseIds,
) {
    /**
     * Returns a BillingOutcome, or whatever owner.handleError or failWith return, which is why the
     * result type is Any?.
     */
    suspend operator fun invoke(): Any? {
        val deps = owner.deps
        deps.logger().log(
            "GoogleBilling",
            operationTag,
            "request: id=${request.id()} subscriptionOfferToken=${offerInfo.token()}",
        )
        owner.startStep(PurchaseStartStep)

        val productDetailsResult = deps.billingClientApi()
            .queryProductDetails(listOf(request.id()), ProductTypeMapper.map(request.productType()))
        val billingResult = productDetailsResult.billingResult
        val productDetailsList = productDetailsResult.productDetailsList
        val logTag = operationTag + ", query product ${request.id()}"

        // A null result means the query succeeded and the purchase goes on. A Cancelled error is
        // only logged and then wrapped in a BillingOutcome; every other error goes through
        // handleError.
        val queryFailure = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            null
        } else {
            val error = BillingErrorMapper.map(billingResult, logTag)
            if (error.code == BillingErrorCode.Cancelled) {
                deps.logger().log("GoogleBilling", operationTag, "error=$error operation=$operationName")
                BillingOutcome(error)
            } else {
                owner.handleError(error, operationTag, operationName)
            }
        }
        if (queryFailure != null) {
            return queryFailure
        }

        // Both the id and the Play product type must match. The when maps the app's type to the
        // Play constant, so an in-app product with the same id is not taken as a subscription.
        val productDetails = productDetailsList
            ?.firstOrNull { productDetails ->
                productDetails.productId == request.id() &&
                    productDetails.productType == when (ProductTypeMapper.map(request.productType())) {
                        BillingProductType.InApp -> BillingClient.ProductType.INAPP
                        BillingProductType.Subscription -> BillingClient.ProductType.SUBS
                    }
            }
        if (productDetails == null) {
            val error = BillingError("Failed to find product ${request.id()}")
            return owner.handleError(error, operationTag, operationName)
        }

        val productType = request.productType()
        // create returns null when the details cannot be turned into a product of the requested
        // type. That null is reported as a mapping error.
        val product = ProductInfoFactory.create(productDetails, productType, ProductTypeMapper.map(productType))
        if (product == null) {
            val error = BillingError("Failed to map product ${request.id()}")
            return owner.handleError(error, operationTag, operationName)
        }
        // The product is saved before the offer is chosen, so it stays stored even if no usable
        // offer token is found below.
        deps.purchaseRepository().saveProduct(product)

        // Only subscriptions get an offer token; in-app purchases launch with a null token.
        val offerToken = if (ProductTypeMapper.map(request.productType()) == BillingProductType.Subscription) {
            val subscriptionProduct = product as? SubscriptionProduct
            // An explicit offer token wins, otherwise the base plan offer or the first offer is used
            val token = if (!offerInfo.token().isNullOrEmpty()) {
                offerInfo.token()
            } else if (subscriptionProduct != null) {
                (
                    subscriptionProduct.offers.firstOrNull { offer -> offer.isBasePlan }
                        ?: subscriptionProduct.offers.firstOrNull()
                    )?.token
            } else {
                null
            }
            // The token is null when there is no explicit token and the product is not a
            // SubscriptionProduct or has no offers.
            if (token == null) {
                val error = BillingError("Failed to find an offer with token=${offerInfo.token()}")
                return owner.handleError(error, operationTag, operationName)
            }
            token
        } else {
            null
        }

        // requestTime, together with the product id and the store, identifies this request when it
        // is later removed or completed.
        val requestTime = deps.currentTime.value
        deps.purchaseRepository().savePurchaseRequest(
            DbPurchaseRequest(
                product.id,
                requestTime,
                BillingStore.Google,
                request.productType(),
                null,
                purchaseIds.abTest(),
                purchaseIds.targetTest(),
                purchaseIds.targetSegment(),
            ),
        )

        val isOfferPersonalized = offerInfo.isOfferPersonalized()
        var purchaseUid: String? = deps.purchaseUidProvider().uid
        // The purchase uid is passed to the flow only when the remote flag parses as enabled;
        // otherwise null is sent.
        if (!parseFlag(deps.remoteConfig().config.runtime.purchase_uid_enabled)) {
            purchaseUid = null
        }
        val purchaseResultResponse = deps.billingClientApi().launchFlow(
            productDetails,
            offerToken,
            isOfferPersonalized,
            purchaseUid,
        )
        val purchaseResultBillingResult = purchaseResultResponse.billingResult
        val purchaseResultPurchases = purchaseResultResponse.purchases
        // Takes the first returned purchase that contains the requested product id.
        var foundPurchase = purchaseResultPurchases?.firstOrNull { purchase ->
            purchase.products.contains(request.id())
        }
        // Recovery runs only when the flow reported USER_CANCELED and returned no matching
        // purchase. Purchases that are already acknowledged, or whose token is already in
        // processed storage, are skipped.
        if (foundPurchase == null &&
            purchaseResultBillingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED
        ) {
            // Look for an unacknowledged, not yet processed purchase of this product
            foundPurchase = deps.billingClientApi()
                .queryPurchases(ProductTypeMapper.map(request.productType()))
                .purchasesList
                .firstOrNull { purchase ->
                    !purchase.isAcknowledged &&
                        purchase.products.contains(product.id) &&
                        deps.processedPurchaseStorage().find(purchase.purchaseToken) == null
                }
            if (foundPurchase != null) {
                deps.logger().log("GoogleBilling", operationTag, "Interrupted purchase has been recovered")
            }
        }

        if (foundPurchase == null) {
            // Together with the ITEM_ALREADY_OWNED branch below, this removes the pending request
            // whatever the response code was.
            if (purchaseResultBillingResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                deps.purchaseRepository().removePurchaseRequest(request.id(), BillingStore.Google, requestTime)
            }
            when (purchaseResultBillingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED ->
                    deps.purchaseAnalytics().trackPurchaseCanceled(request.id())
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                    deps.purchaseRepository().removePurchaseRequest(request.id(), BillingStore.Google, requestTime)
            }

            val flowLogTag = operationTag + ", flow result, ${request.id()}"
            // If the code is OK but no purchase matched, neither branch returns here, so the
            // method ends with "Failed to get purchase".
            val flowFailure = if (purchaseResultBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                null
            } else {
                val error = BillingErrorMapper.map(purchaseResultBillingResult, flowLogTag)
                if (error.code == BillingErrorCode.Cancelled) {
                    deps.logger().log("GoogleBilling", operationTag, "error=$error operation=$operationName")
                    BillingOutcome(error)
                } else {
                    owner.handleError(error, operationTag, operationName)
                }
            }
            if (flowFailure != null) {
                return flowFailure
            }
            return owner.handleError(BillingError("Failed to get purchase"), operationTag, operationName)
        }

        // The token is recorded before the state check, so a pending or unspecified purchase also
        // gets its token stored against this request.
        deps.purchaseRepository().recordPurchase(
            request.id(),
            BillingStore.Google,
            requestTime,
            foundPurchase.purchaseToken,
        )

        // A PENDING purchase becomes an error with the Pending code, while the other states get a
        // plain message.
        if (foundPurchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            val error = when (foundPurchase.purchaseState) {
                Purchase.PurchaseState.UNSPECIFIED_STATE -> BillingError("Purchase state is unspecified")
                Purchase.PurchaseState.PENDING -> BillingError(BillingErrorCode.Pending, null)
                else -> BillingError("Purchase state is unknown")
            }
            return owner.handleError(error, operationTag, operationName)
        }

        deps.purchaseAnalytics().trackPurchase(
            product,
            foundPurchase,
            purchaseIds.abTest(),
            purchaseIds.targetTest(),
            purchaseIds.targetSegment(),
        )
        // The request is completed only for a purchased state, after analytics has tracked the
        // purchase.
        deps.purchaseRepository().completePurchaseRequest(foundPurchase.purchaseToken)

        // When verification is unavailable, the strict flag decides between failing with
        // ValidationError and returning an unverified receipt. A rejection fails with
        // InvalidPurchase, and a passed result returns a verified receipt.
        return when (val verification = owner.verifyPurchase(foundPurchase, product)) {
            is VerificationUnavailable -> {
                if (parseFlag(deps.remoteConfig().config.runtime.strict_verification_enabled)) {
                    failWith(BillingErrorCode.ValidationError)
                } else {
                    val receipt = PurchaseReceipt(
                        BillingStore.Google,
                        product.id,
                        foundPurchase.orderId,
                        null,
                        foundPurchase.originalJson,
                        foundPurchase.signature,
                        foundPurchase.purchaseToken,
                    )
                    BillingOutcome(CompletedPurchase(product, receipt, false))
                }
            }
            is VerificationRejected -> failWith(BillingErrorCode.InvalidPurchase)
            is VerificationPassed, null -> {
                // A null verification still completes the purchase, but with isVerified set to
                // false.
                val isVerified = verification != null
                val receipt = PurchaseReceipt(
                    BillingStore.Google,
                    product.id,
                    foundPurchase.orderId,
                    null,
                    foundPurchase.originalJson,
                    foundPurchase.signature,
                    foundPurchase.purchaseToken,
                )
                BillingOutcome(CompletedPurchase(product, receipt, isVerified))
            }
        }
    }
}
