package app.zalrevel.android

import android.content.ComponentName
import android.content.Intent
import android.content.pm.IPackageManager
import android.hardware.hdmi.IHdmiControlService
import android.media.tv.TvContract
import android.net.Uri
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import app.zalrevel.android.Engine.WebAppInterface
import app.zalrevel.android.Engine.WebEngine
import app.zalrevel.android.playback.PlaybackService
import com.android.providers.tv.TvProvider
import com.android.server.hdmi.LocalHdmiControlService
import com.android.server.pm.LocalPackageManagerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part, as the system does it on a device: the providers the manifest and stubs/ need,
 * the system services stubs/ stands in for (HDMI-CEC control with its feature, the package service),
 * the bound PlaybackService handed over, and MainActivity launched (with a deep link when given).
 * Used by the start example and by the tests.
 */
class Host(link: String? = null) {
    val tvProvider: TvProvider =
        Robolectric.buildContentProvider(TvProvider::class.java).create(TvContract.AUTHORITY).get()
    val service: ServiceController<PlaybackService> = Robolectric.buildService(PlaybackService::class.java).create()
    val hdmi = LocalHdmiControlService()
    val packageService: LocalPackageManagerService
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.zalrevel.android.androidx-startup")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        packageService = LocalPackageManagerService(app.packageManager)
        shadowOf(app.packageManager).setSystemFeature("android.hardware.hdmi.cec", true)
        ShadowServiceManager.addBinderService("hdmi_control", IHdmiControlService::class.java, hdmi.service)
        ShadowServiceManager.addBinderService("package", IPackageManager::class.java, packageService.service)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.get().onBind(Intent())
        )
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
    }

    val webView get() = WebEngine.webView!!
    val shadowWebView: ShadowWebView get() = shadowOf(webView)
    /** The bridge as the page sees it. */
    val bridge: WebAppInterface get() = shadowWebView.getJavascriptInterface("Android") as WebAppInterface
    /** The last script the app ran in the page. */
    val lastScript: String? get() = shadowWebView.lastEvaluatedJavascript

    fun close() {
        controller.pause().stop().destroy()
        service.destroy()
        tvProvider.shutdown()
        ShadowLooper.idleMainLooper()
    }
}
