// Stand-in for Google Play, which can't be had here: a store with a catalogue, owned purchases,
// acknowledgement and consumption, answering with Play's own ProductDetails and Purchase objects
// built from the JSON that Play sends. Purchases are signed with the store's own key.
// It answers unpaid (USER_CANCELED, nothing bought) unless a test sets [answer].
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.productDetailsOf
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID

class PlayStoreStandIn : BillingClientApi {
    enum class Answer { Unpaid, Pay, Pending }

    var answer = Answer.Unpaid
    val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    private val catalogue = LinkedHashMap<String, ProductDetails>()
    private val owned = LinkedHashMap<String, Purchase>()
    private var orders = 0

    fun addInApp(id: String, priceMicros: Long, currency: String) {
        val offer = phase(priceMicros, currency)
        catalogue[id] = productDetailsOf(product(id, ProductType.INAPP).put("oneTimePurchaseOfferDetails", offer).toString())
    }

    /** Each offer is (offerId, token); a null offerId is the base plan's offer. */
    fun addSubscription(id: String, priceMicros: Long, currency: String, vararg offers: Pair<String?, String>) {
        val details = JSONArray()
        for ((offerId, token) in offers) {
            details.put(
                JSONObject().put("basePlanId", "monthly").put("offerIdToken", token).put("offerTags", JSONArray())
                    .apply { if (offerId != null) put("offerId", offerId) }
                    .put("pricingPhases", JSONArray().put(phase(priceMicros, currency).put("billingPeriod", "P1M").put("recurrenceMode", 1))),
            )
        }
        catalogue[id] = productDetailsOf(product(id, ProductType.SUBS).put("subscriptionOfferDetails", details).toString())
    }

    private fun product(id: String, type: String) =
        JSONObject().put("productId", id).put("type", type).put("title", id).put("name", id).put("description", id)

    private fun phase(priceMicros: Long, currency: String) = JSONObject().put("priceAmountMicros", priceMicros)
        .put("priceCurrencyCode", currency).put("formattedPrice", "${priceMicros / 1_000_000.0} $currency")

    fun owned(): List<Purchase> = owned.values.toList()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun sign(json: JSONObject): Purchase {
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(keys.private)
        signer.update(json.toString().toByteArray())
        return Purchase(json.toString(), Base64.getEncoder().encodeToString(signer.sign()))
    }

    override suspend fun queryProductDetails(productIds: List<String>, type: BillingProductType): ProductDetailsResult =
        ProductDetailsResult(result(BillingResponseCode.OK), productIds.mapNotNull { catalogue[it] }.filter { it.productType == type.playType() })

    /**
     * offerToken and isOfferPersonalized are ignored here, so the purchase records only the
     * product. Play bills the offer that the token names.
     */
    override suspend fun launchFlow(
        productDetails: ProductDetails,
        offerToken: String?,
        isOfferPersonalized: Boolean,
        obfuscatedAccountId: String?,
    ): LaunchFlowResult {
        if (answer == Answer.Unpaid) return LaunchFlowResult(result(BillingResponseCode.USER_CANCELED), null)
        if (owned.values.any { productDetails.productId in it.products }) {
            return LaunchFlowResult(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        }
        val json = JSONObject().put("orderId", "GPA.${++orders}").put("packageName", "pellevan.saykit")
            .put("productIds", JSONArray().put(productDetails.productId)).put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", if (answer == Answer.Pending) 4 else 0).put("purchaseToken", UUID.randomUUID().toString())
            .put("quantity", 1).put("acknowledged", false)
        if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId)
        val purchase = sign(json)
        owned[purchase.purchaseToken] = purchase
        return LaunchFlowResult(result(BillingResponseCode.OK), listOf(purchase))
    }

    override suspend fun queryPurchases(type: BillingProductType): PurchasesResult = PurchasesResult(
        result(BillingResponseCode.OK),
        owned.values.filter { purchase -> purchase.products.any { catalogue[it]?.productType == type.playType() } },
    )

    override suspend fun acknowledge(purchaseToken: String): BillingResult {
        val purchase = owned[purchaseToken] ?: return result(BillingResponseCode.ITEM_NOT_OWNED)
        owned[purchaseToken] = sign(JSONObject(purchase.originalJson).put("acknowledged", true))
        return result(BillingResponseCode.OK)
    }

    /**
     * This removes any owned purchase, subscriptions included, whereas Play consumes only one-time
     * products.
     */
    override suspend fun consume(purchaseToken: String): BillingResult =
        result(if (owned.remove(purchaseToken) != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)
}
