// Part of the Google Play stand-in (see PlayStoreStandIn): Play's ProductDetails has only a
// package-private constructor from the JSON that Play sends, so it is reached from this package.
package com.android.billingclient.api

fun productDetailsOf(json: String): ProductDetails = ProductDetails(json)
