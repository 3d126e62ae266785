// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.ProductDataResponse. The
// served amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only
// the members the app calls.
package com.amazon.device.iap.model

/**
 * The answer to PurchasingService.getProductData: the products found, by SKU, and the SKUs asked
 * for that the catalogue does not have. Both are empty unless SUCCESSFUL.
 */
class ProductDataResponse(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val productData: Map<String, Product>,
    val unavailableSkus: Set<String>,
) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}
