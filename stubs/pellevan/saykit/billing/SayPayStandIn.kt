// Stand-in for SayPay, a payment service that can't be had here: no SayPay payment is ever
// available, so every flow answers SayPayUnavailable.
package pellevan.saykit.billing

class SayPayStandIn : PaymentFlows {
    override suspend fun start(product: ProductInfo, token: String, sayPayOnly: Boolean, ids: PurchaseIds): BillingOutcome =
        failWith(BillingErrorCode.SayPayUnavailable)
}
