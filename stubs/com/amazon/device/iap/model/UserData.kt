// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.UserData. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only the
// members the app calls.
package com.amazon.device.iap.model

/** The Appstore user signed in on the device and the marketplace it buys in (for example "US"). */
class UserData(val userId: String, val marketplace: String)
