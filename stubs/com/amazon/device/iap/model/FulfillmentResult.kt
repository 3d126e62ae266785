// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.FulfillmentResult. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only the
// members the app calls.
package com.amazon.device.iap.model

/** What the app tells the Appstore it did with a receipt. */
enum class FulfillmentResult { FULFILLED, UNAVAILABLE }
