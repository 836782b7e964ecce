/*
 * Enums for the store and the product type, each carrying the integer written to its column, plus
 * the lookups between enum and integer. These give the insert adapter its column values.
 */
package pellevan.saykit.billing

/**
 * The store a purchase is made on. [id] is the value kept in column c7.
 */
enum class BillingStore(@JvmField val id: Int) {
    Google(1),
    SayPay(2),
}

/**
 * The kind of product a store sells. [value] is the value kept in column c2.
 */
enum class BillingProductType(val value: Int) {
    InApp(0),
    Subscription(1),
}

object BillingProductTypeMapper {
    /** The product type stored as [value], or null when none is. */
    @JvmStatic
    fun fromValue(value: Int?): BillingProductType? = BillingProductType.entries.firstOrNull { it.value == value }
}

/**
 * Column values of t5 for the billing enums.
 */
class BillingConverters {
    fun fromProductType(type: BillingProductType): Int = type.value

    companion object {
        @JvmStatic
        fun fromStore(store: BillingStore?): Int? = store?.id
    }
}
