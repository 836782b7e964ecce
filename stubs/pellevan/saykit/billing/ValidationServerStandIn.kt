// Stand-in for the purchase-validation server, which can't be had here: it does the server's
// check on the purchase it is given, that the store signed exactly this purchase of this product.
// Set [reachable] to false to have it answer as an unreachable server.
package pellevan.saykit.billing

import com.android.billingclient.api.Purchase
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

class ValidationServerStandIn(private val storeKey: PublicKey) : PurchaseVerifier {
    var reachable = true

    override suspend fun verify(purchase: Purchase, product: ProductInfo): VerificationResult {
        if (!reachable) return VerificationUnavailable
        val signature = Signature.getInstance("SHA1withRSA")
        signature.initVerify(storeKey)
        signature.update(purchase.originalJson.toByteArray())
        val signed = runCatching { signature.verify(Base64.getDecoder().decode(purchase.signature)) }.getOrDefault(false)
        return if (signed && product.id in purchase.products) VerificationPassed else VerificationRejected
    }
}
