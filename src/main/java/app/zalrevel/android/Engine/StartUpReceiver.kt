package app.zalrevel.android.Engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.zalrevel.android.MainActivity

/**
 * Opens MainActivity when the device has booted, if the page turned start-up mode on
 * (WebEngine.enableStartUpMode).
 */
class StartUpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val startUpMode = context.getSharedPreferences(WebEngine.PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(WebEngine.KEY_START_UP_MODE, false)
        if (!startUpMode) return
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
