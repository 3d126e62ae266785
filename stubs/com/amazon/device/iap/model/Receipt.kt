// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.Receipt. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only the
// members the app calls.
package com.amazon.device.iap.model

/** The proof of one purchase of a product; a canceled one no longer entitles the user. */
class Receipt(val receiptId: String, val sku: String, val isCanceled: Boolean)
