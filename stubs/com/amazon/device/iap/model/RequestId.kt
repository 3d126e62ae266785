// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.RequestId. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only the
// members the app calls.
package com.amazon.device.iap.model

import java.util.UUID

/** Names one request to PurchasingService; its response carries the same id. */
class RequestId internal constructor() {
    private val value = UUID.randomUUID().toString()

    override fun equals(other: Any?) = other is RequestId && other.value == value

    override fun hashCode() = value.hashCode()

    override fun toString() = value
}
