/*
 * Reports whether any enabled spoken-feedback accessibility service has an id containing
 * "talkback", ignoring case.
 */
package app.zalrevel.android.Tools

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager

object AccessibilityUtils {

    fun isTalkBackEnabled(context: Context): Boolean {
        // A missing service, or one that is not an AccessibilityManager, yields false instead of
        // throwing.
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            ?: return false

        if (!am.isEnabled) return false

        val services = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)

        return services.any { service ->
            val id = service.id ?: ""
            id.lowercase().contains("talkback")
        }
    }
}
