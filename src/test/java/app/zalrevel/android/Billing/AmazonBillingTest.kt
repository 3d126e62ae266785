package app.zalrevel.android.Billing

import app.zalrevel.android.Host
import app.zalrevel.android.R
import com.amazon.device.iap.LocalAppstore
import com.amazon.device.iap.model.FulfillmentResult.FULFILLED
import com.amazon.device.iap.model.FulfillmentResult.UNAVAILABLE
import com.amazon.device.iap.model.PurchaseResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Amazon in-app purchasing through the stand-in Appstore SDK: unpaid unless LocalAppstore is set up. */
@RunWith(RobolectricTestRunner::class)
class AmazonBillingTest {
    private lateinit var page: Page
    private val host get() = page.host
    private val bridge get() = page.bridge
    private val manager get() = host.activity.amazonBillingManager!!

    private val none = emptyList<String>()

    /** Starts the app; its Amazon manager asks for the user data at once. */
    private fun start(signedIn: Boolean = true) {
        if (signedIn) LocalAppstore.signIn("amzn-1", "US")
        page = Page(Host())
    }

    @After fun tearDown() {
        host.close()
        LocalAppstore.reset()
    }

    /** What the page hears back from Amazon for [call]. */
    private fun answered(call: () -> Unit): List<String> {
        page.scripts.clear(); call(); ShadowLooper.idleMainLooper()
        return page.scripts.filter { it.contains("PAYMENTS.send") }
    }
    private fun payment(vararg args: String) = pay("sendPaymentResponse", *args)
    private fun unpaid(status: String) = listOf(payment(status, "", "", "amzn-1"))

    @Test
    fun withoutAppstoreEveryAnswerIsUnpaid() {
        start(signedIn = false)
        assertEquals(listOf(pay("sendUserDataResponse", "NOT_SUPPORTED", "", "")), answered { bridge.getAmazonUserData() })
        assertEquals("", bridge.getAmazonUserId())
        assertEquals(listOf(payment("NOT_SUPPORTED", "", "", "")), answered { bridge.purchaseAmazonProduct("gold") })
        assertEquals(none, answered { bridge.getAmazonProducts("[\"gold\"]") })
        assertEquals(none, answered { bridge.restoreAmazonPurchases(); bridge.restoreAllAmazonPurchases() })
        assertTrue(LocalAppstore.fulfillments().isEmpty())
    }

    @Test
    fun userDataAndUserId() {
        start()
        assertEquals("amzn-1", bridge.getAmazonUserId())
        assertEquals(listOf(pay("sendUserDataResponse", "SUCCESSFUL", "amzn-1", "US")), answered { bridge.getAmazonUserData() })
        // Every resume asks again.
        assertEquals(listOf(pay("sendUserDataResponse", "SUCCESSFUL", "amzn-1", "US")), answered { host.controller.pause().resume() })
    }

    @Test
    fun productsOnePerSkuAndUnparsableListsAskForNothing() {
        LocalAppstore.addProduct("gold", "Gold", "$0.99")
        start()
        assertEquals(listOf(pay("sendProductData", "gold", "Gold", "$0.99")),
            answered { bridge.getAmazonProducts("[\"gold\", \"gold\", \"unknown\"]") })
        // A list that does not parse drops the whole request, its readable "gold" included.
        assertEquals(none, answered { bridge.getAmazonProducts("[\"gold\",") })
        assertEquals(none, answered { bridge.getAmazonProducts("gold") })
    }

    @Test
    fun purchaseAnswersEveryStatusAndFulfilsReceipts() {
        LocalAppstore.addProduct("gold", "Gold", "$0.99")
        start()
        val bought = answered { bridge.purchaseAmazonProduct("gold") }
        val receipt = LocalAppstore.fulfillments().keys.single()
        assertEquals(listOf(payment("SUCCESSFUL", "gold", receipt, "amzn-1")), bought)
        assertEquals(mapOf(receipt to FULFILLED), LocalAppstore.fulfillments())
        assertEquals(unpaid("ALREADY_PURCHASED"), answered { bridge.purchaseAmazonProduct("gold") })
        assertEquals(unpaid("INVALID_SKU"), answered { bridge.purchaseAmazonProduct("silver") })
        // The app opted in to pending purchases, so PENDING may come back.
        LocalAppstore.answerNextPurchaseWith(PurchaseResponse.RequestStatus.PENDING)
        assertEquals(unpaid("PENDING"), answered { bridge.purchaseAmazonProduct("gold") })
        assertEquals(1, LocalAppstore.fulfillments().size)
    }

    @Test
    fun restoreFollowsPagesAndFulfilsCanceledAsUnavailable() {
        LocalAppstore.addReceipt("gold", "r1")
        LocalAppstore.addReceipt("silver", "r2", canceled = true)
        LocalAppstore.addReceipt("bronze", "r3")
        LocalAppstore.updatesPageSize = 1
        start()
        val restored = listOf(payment("RESTORED", "gold", "r1", "amzn-1"), payment("RESTORED", "bronze", "r3", "amzn-1"))
        assertEquals(restored, answered { bridge.restoreAllAmazonPurchases() })
        assertEquals(mapOf("r1" to FULFILLED, "r2" to UNAVAILABLE, "r3" to FULFILLED), LocalAppstore.fulfillments())
        // Without reset the updates go on from where the last page ended.
        assertEquals(none, answered { bridge.restoreAmazonPurchases() })
        LocalAppstore.addReceipt("tin", "r4")
        assertEquals(listOf(payment("RESTORED", "tin", "r4", "amzn-1")), answered { bridge.restoreAmazonPurchases() })
        assertEquals(restored + payment("RESTORED", "tin", "r4", "amzn-1"), answered { bridge.restoreAllAmazonPurchases() })
    }

    @Test
    fun resumeConsumesTheReturnFromAnOpenedPurchaseWindow() {
        start()
        val home = host.activity.getString(R.string.default_host)
        bridge.purchaseAmazonProduct("gold")
        host.controller.pause()
        page.loads.clear()
        host.controller.resume()
        // A proven return; only the package the code names skips the reload, so this one reloads.
        assertEquals(listOf(home), page.loads)
        // The resume consumed the return: past the grace period it is not reported again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        assertFalse(manager.consumeReturnFromPurchase())
    }

    @Test
    fun purchaseReturnWindowRules() {
        start()
        val m = manager
        // A pause with no purchase started is ordinary backgrounding.
        m.onActivityPaused()
        assertFalse(m.consumeReturnFromPurchase())
        // An answer before the window opened ends the purchase.
        m.purchaseProduct("gold"); ShadowLooper.idleMainLooper(); m.onActivityPaused()
        assertFalse(m.consumeReturnFromPurchase())
        // After the window opened an answer does not end it; the return is reported once, then grace.
        m.purchaseProduct("gold"); m.onActivityPaused(); ShadowLooper.idleMainLooper()
        assertTrue(m.consumeReturnFromPurchase())
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_999))
        assertTrue(m.consumeReturnFromPurchase())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertFalse(m.consumeReturnFromPurchase())
        // A purchase counts as pending for ten minutes only: a window opened, or a return, later is none.
        m.purchaseProduct("gold"); ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); m.onActivityPaused()
        assertFalse(m.consumeReturnFromPurchase())
        m.purchaseProduct("gold"); m.onActivityPaused(); ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        assertFalse(m.consumeReturnFromPurchase())
    }
}
