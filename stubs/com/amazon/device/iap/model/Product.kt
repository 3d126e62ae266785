// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.Product. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only the
// members the app calls.
package com.amazon.device.iap.model

/** A product of the app's catalogue, with its price as the Appstore shows it (for example "$0.99"). */
class Product(val sku: String, val title: String, val price: String)
