/*
 * Bundles device operations that return plain strings or booleans, catching most failures so
 * callers see "", false or 0 instead of an exception. One Device wraps one Activity, and building
 * it gets or creates a channel whose id later program calls reuse. All HTTP helpers enqueue on one
 * shared OkHttpClient, which lets cancelQueuedRequests stop their calls. Keyboard state lives in
 * the companion object and is shared by every instance; changes are pushed to WebEngine.webView as
 * JavaScript. HDMI-CEC control reaches hidden framework classes by reflection, and each step
 * writes a line to lastHdmiCecStatus, which getHdmiCecStatus returns.
 */
package app.zalrevel.android.Engine

import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.graphics.drawable.toDrawable
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import app.zalrevel.android.ChannelManager
import app.zalrevel.android.MainActivity
import app.zalrevel.android.R
import app.zalrevel.android.Tools.ApkInstaller
import app.zalrevel.android.Tools.FileDownloader
import android.graphics.BitmapFactory
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The constructor has a side effect: init resolves the channel before any method runs, so making a
 * Device touches the channel store at once.
 */
class Device(private val activity: Activity) {
    /**
     * This one client backs every request method and downloadAndUpload, and its dispatcher is what
     * cancelQueuedRequests walks, so calls made on any other client are out of its reach.
     */
    private val client = OkHttpClient()
    private val channelManager = ChannelManager(activity)
    /**
     * Assigned once in init and never changed; addProgram and the id fallback in deleteProgram
     * both target this channel.
     */
    private var channelId: Long
    /**
     * Per instance: it stops repeat calls on the same Device from stacking listeners, but a second
     * Device would install its own.
     */
    private var keyboardListenerInstalled = false
    /**
     * A single slot holding only the newest HDMI-CEC step, since each setHdmiCecStatus call
     * overwrites it.
     */
    private var lastHdmiCecStatus = ""

    init {
        // The channel is keyed by the app_name string resource, with a fixed app link passed as
        // its target.
        val channelName = activity.getString(R.string.app_name)
        channelId =
                channelManager.getOrCreateChannel(
                        channelName,
                        "myapp://channel/home",
                )
    }

    /**
     * movieID goes into two argument positions of addProgramToChannel, and the result is turned
     * into text with toString before it is returned.
     */
    fun addProgram(
            title: String,
            description: String,
            movieID: String,
            thumbnailUrl: String,
    ): String {
        return channelManager.addProgramToChannel(
                channelId,
                title,
                description,
                movieID,
                thumbnailUrl,
                movieID,
        ).toString()
    }
    /**
     * Accepts either a content URI or a program id; an empty string returns false without touching
     * the channel store.
     */
    fun deleteProgram(idOrUri: String): Boolean {
        if (idOrUri.isEmpty()) return false

        // Si se pasó un URI de tipo content://..., úsalo directamente
        if (idOrUri.startsWith("content://")) {
            val uri = idOrUri.toUri()
            // If deleting by URI fails, control falls through, so the whole URI string is then
            // tried as a program id in this channel.
            if (channelManager.deleteProgram(uri)) return true
        }

        return channelManager.deleteProgramByProgramId(channelId, idOrUri)
    }

    /**
     * The stored id wins: ANDROID_ID only seeds the first call, and a null ANDROID_ID seeds "".
     * Every call writes the value back and asks BackupManager to schedule a backup, so a restore
     * can bring back the same id.
     */
    fun getDeviceId(): String {
        val androidId =
                Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                        ?: ""
        val sharedPref = activity.getSharedPreferences("MyPrefs", MODE_PRIVATE)
        // getString returns androidId only when the key is missing; the elvis on the next line
        // only satisfies the nullable return type.
        val storedId = sharedPref.getString("deviceId", androidId)
        val deviceId = storedId ?: androidId
        with(sharedPref.edit()) {
            putString("deviceId", deviceId)
            apply()
        }
        BackupManager.dataChanged(activity.packageName)
        return deviceId
    }

    fun toastLong(text: String) {
        Toast.makeText(activity.applicationContext, text, Toast.LENGTH_LONG).show()
    }

    fun toastShort(text: String) {
        Toast.makeText(activity.applicationContext, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Reads metrics of the default display through deprecated calls and returns its pixel width;
     * getScreenHeight does the same for height.
     */
    fun getScreenWidth(): Int {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    @Suppress("Deprecation")
    fun getIP(): String {
        val connManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connManager.activeNetworkInfo != null) {
            val linkProperties = connManager.getLinkProperties(connManager.activeNetwork)
            // The IPv4 link address, without its prefix length
            val ipv4 = linkProperties?.linkAddresses?.firstOrNull { it.address is Inet4Address }
            if (ipv4 != null) {
                return ipv4.address.hostAddress ?: ""
            }
        }
        return ""
    }

    /**
     * The prefix test is case-sensitive, so a model that repeats the maker in other letter case
     * still gets the maker added in front; only the maker goes through Utils.capitalize in that
     * branch.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            Utils.capitalize(model)
        } else {
            Utils.capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Does not finish the activity or end the process; it only starts the HOME intent, so this
     * activity stays in the back stack.
     */
    fun exitApp() {
        val intent =
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
        activity.startActivity(intent)
    }

    /**
     * Because the dialog can't be cancelled, back or an outside touch won't close it; only its one
     * button dismisses it.
     */
    fun alertDialog(title: String, message: String, btnText: String) {
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btnText) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * Without an immersive flag the system clears these flags on the next user interaction, so the
     * bars can come back and the call may need repeating.
     */
    fun setFullScreen() {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Width over 5000 as a truncated percentage: 1920 px gives 0.384, so 38; 3840 px gives 76; any
     * width under 50 px gives 0.
     */
    fun getScale(): Int {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val currentWidth = windowManager.defaultDisplay.width
        val scaleFactor = currentWidth / 5000.0
        return (scaleFactor * 100).toInt()
    }

    /**
     * false covers both a package with no launch intent and any exception thrown while starting
     * it.
     */
    fun launchApp(packageId: String): Boolean {
        return try {
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageId)
            if (launchIntent != null) {
                activity.startActivity(launchIntent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes a static field on MainActivity, so the value is shared across every Device and
     * activity instance.
     */
    fun setReturnMode(value: Boolean) {
        MainActivity.reload = value
    }

    /**
     * Same as the three-argument form with no User-Agent, so OkHttp sends its default one.
     */
    fun executeHttpRequestAsync(url: String, callback: Callback) {
        executeHttpRequestAsync(url, callback, null)
    }

    fun executeHttpRequestAsync(url: String, callback: Callback, userAgent: String?) {
        // The thread only builds and enqueues the request; enqueue is itself asynchronous, so the
        // callback runs later on an OkHttp dispatcher thread, not on the main thread.
        Thread {
                    // The permissive StrictMode policy applies only to this new thread, not to the
                    // caller's.
                    val policy = ThreadPolicy.Builder().permitAll().build()
                    StrictMode.setThreadPolicy(policy)

                    val requestBuilder = Request.Builder().url(url)

                    // ✅ solo agrega el header si el userAgent no está vacío
                    if (!userAgent.isNullOrEmpty()) {
                        requestBuilder.header("User-Agent", userAgent)
                    }

                    val request = requestBuilder.build()
                    client.newCall(request).enqueue(callback)
                }
                .start()
    }

    fun cancelQueuedRequests() {
        try {
            // Queued calls are cancelled before running ones; OkHttp reports each cancelled call
            // to its callback through onFailure.
            for (call in client.dispatcher.queuedCalls()) {
                call.cancel()
            }

            for (call in client.dispatcher.runningCalls()) {
                call.cancel()
            }
        } catch (e: Exception) {
            // A new WebEngine is built just to log the failure.
            WebEngine(activity).log(e.message ?: "Unknown error")
        }
    }

    fun downloadAndUpload(url: String, uploadUrl: String, token: String, id: String) {
        val fileDownloader = FileDownloader()
        // Hands over the shared client, so the downloader works with the same dispatcher that
        // cancelQueuedRequests walks.
        fileDownloader.downloadAndUploadFile(
                activity,
                url,
                uploadUrl,
                token,
                id,
                client,
        )
    }

    fun setBackground(color: String) {
        // The color must be a string toColorInt can parse, such as #RRGGBB or #AARRGGBB; this
        // method doesn't catch the IllegalArgumentException that other input throws, so it reaches
        // the caller.
        val colorInt = color.toColorInt()
        val colorDrawable = colorInt.toDrawable()
        val container = activity.findViewById<FrameLayout>(R.id.container)
        // If the layout has no container view, the call does nothing.
        container?.background = colorDrawable
    }

    /**
     * Accepts raw base64 or a data URI. An empty string, bytes that don't decode to a bitmap, or
     * any thrown error leave the current background as it is.
     */
    fun setBackgroundImage(base64Image: String) {
        if (base64Image.isEmpty()) return
        try {
            // For "data:image/png;base64,AAAA" the split keeps "AAAA"; a data URI with no comma
            // throws IndexOutOfBounds, which the catch below handles.
            val base64Data = if (base64Image.startsWith("data:image")) base64Image.split(",")[1] else base64Image
            // Line breaks are stripped first so base64 wrapped over several lines decodes as one
            // block.
            val cleanBase64 = base64Data.replace("\n", "").replace("\r", "")
            val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            if (imageBytes != null && imageBytes.isNotEmpty()) {
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                if (bitmap != null) {
                    val drawable = bitmap.toDrawable(activity.resources)
                    val container = activity.findViewById<FrameLayout>(R.id.container)
                    container?.background = drawable
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns at once with no result. The inner catch handles download or install errors on the
     * worker thread; the outer one only covers starting the thread.
     */
    fun installApk(apkUrl: String, title: String?) {
        try {
            Thread {
                        try {
                            val apkInstaller = ApkInstaller()
                            apkInstaller.downloadAndInstallApk(activity, apkUrl, title)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    .start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gives text such as "1.2.0 (42)"; a package that isn't installed throws NameNotFoundException
     * and yields "", and a null versionName prints as "null".
     */
    fun getAppVersion(packageName: String): String {
        return try {
            val packageInfo = activity.packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            @Suppress("DEPRECATION") val versionCode = packageInfo.versionCode
            "$versionName ($versionCode)"
        } catch (e: Exception) {
            ""
        }
    }

    fun getInstallerPackageName(): String {
        return try {
            val packageManager = activity.packageManager
            val packageName = activity.packageName

            // API 30 and later read the installer from InstallSourceInfo; older releases use the
            // deprecated lookup. A null installer or any exception gives "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName ?: ""
            } else {
                @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName) ?: ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Sorts the installer package into a fixed label: the two system package installers mean
     * MANUAL, an empty result means UNKNOWN, and any package not listed means OTHER_STORE.
     */
    fun getInstallSource(): String {
        val installer = getInstallerPackageName()
        return when (installer) {
            "com.android.vending" -> "PLAY_STORE"
            "com.amazon.venezia" -> "AMAZON"
            "com.huawei.appmarket" -> "HUAWEI"
            "com.sec.android.app.samsungapps" -> "SAMSUNG"
            "com.android.packageinstaller",
            "com.google.android.packageinstaller" -> "MANUAL"
            "" -> "UNKNOWN"
            else -> "OTHER_STORE"
        }
    }

    /**
     * The string is used only as the intent action, with no data, type or extras; an action no
     * activity handles throws ActivityNotFoundException and gives false.
     */
    fun launchIntent(intentString: String): Boolean {
        return try {
            val intent = Intent(intentString)
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun launchSettings(): Boolean {
        return try {
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun clearDefaults() {
        try {
            // Clears only the preferred-activity defaults recorded for this app's own package.
            activity.packageManager.clearPackagePreferredActivities(activity.packageName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Re-enables MainActivity first, because the HOME chooser only offers enabled components;
     * DONT_KILL_APP keeps the process running through the change.
     */
    fun requestDefault() {
        try {
            val componentName =
                    android.content.ComponentName(activity, MainActivity::class.java)

            activity.packageManager.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
            )

            val intent =
                    Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                    }

            val chooser = Intent.createChooser(intent, "Select Launcher")
            activity.startActivity(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Below Q this falls back to the chooser in requestDefault. On Q and later it starts the role
     * request only when the home role exists and isn't already held, and does nothing otherwise.
     */
    fun showLauncherSelection() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                requestDefault()
                return
            }

            val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as? RoleManager

            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
                            !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
            ) {
                val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
                // Started with startActivity, so whether the user grants the role is never
                // reported back here.
                activity.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With no name, the first interface that has a hardware address wins.
     */
    fun getMACAddress(): String {
        return getMACAddress(null)
    }

    /**
     * The name match ignores case. The first interface with a non-null hardware address is used
     * and the loop ends there, so a zero-length address returns "" without checking later
     * interfaces.
     */
    fun getMACAddress(interfaceName: String?): String {
        try {
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (interfaceName != null) {
                    if (!nif.name.equals(interfaceName, ignoreCase = true)) continue
                }
                val macBytes = nif.hardwareAddress ?: continue

                val macAddress = StringBuilder()
                for (b in macBytes) {
                    // A Byte formatted with %02X prints as unsigned: bytes 0x0A and 0xAB give
                    // "0A:AB:", and after the trailing colon is dropped and the text lowercased,
                    // the result is "0a:ab".
                    macAddress.append(String.format("%02X:", b))
                }

                if (macAddress.isNotEmpty()) {
                    macAddress.deleteCharAt(macAddress.length - 1)
                }
                return macAddress.toString().lowercase()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return ""
    }

    /**
     * Calls the hidden IPackageManager service through its binder. Any failed class or method
     * lookup, or an exception thrown by the service, ends in the catch and returns false.
     */
    fun clearApplicationUserData(packageId: String): Boolean {
        return try {
            val serviceManagerClass = Class.forName("android.os.ServiceManager")
            val getServiceMethod = serviceManagerClass.getMethod("getService", String::class.java)
            val packageBinder = getServiceMethod.invoke(null, "package") as IBinder

            val packageManagerStubClass = Class.forName("android.content.pm.IPackageManager\$Stub")
            val asInterfaceMethod =
                    packageManagerStubClass.getMethod("asInterface", IBinder::class.java)
            val pm = asInterfaceMethod.invoke(null, packageBinder)

            val packageManagerClass = Class.forName("android.content.pm.IPackageManager")
            val packageDataObserverClass =
                    Class.forName("android.content.pm.IPackageDataObserver")
            val clearApplicationUserDataMethod =
                    packageManagerClass.getMethod(
                            "clearApplicationUserData",
                            String::class.java,
                            packageDataObserverClass,
                            Int::class.javaPrimitiveType,
                    )

            val currentUser = getCurrentUserId()
            // The observer argument is null, so no completion is reported; true only means the
            // call was dispatched without throwing, not that the data is gone.
            clearApplicationUserDataMethod.invoke(pm, packageId, null, currentUser)
            true
        } catch (e: Exception) {
            Log.d(TAG, "clearApplicationUserData error: ${e.message}")
            false
        }
    }

    /**
     * Falls back to user 0 if UserHandle.myUserId can't be reached by reflection.
     */
    private fun getCurrentUserId(): Int {
        return try {
            val userHandleClass = Class.forName("android.os.UserHandle")
            val myUserId = userHandleClass.getDeclaredMethod("myUserId")
            myUserId.invoke(null) as Int
        } catch (e: Exception) {
            0
        }
    }

    /**
     * The listener runs on every layout pass but reports only transitions. It is never removed,
     * and the flag is set only after it was added without error.
     */
    fun initKeyboardListener() {
        if (keyboardListenerInstalled) return
        try {
            val decorView = activity.window.decorView
            decorView.viewTreeObserver.addOnGlobalLayoutListener {
                val rect = Rect()
                decorView.getWindowVisibleDisplayFrame(rect)

                val visibleHeight = rect.height()
                val screenHeight = decorView.height
                val coveredHeight = screenHeight - visibleHeight
                // The keyboard counts as open when more than 15% of the decor height is covered:
                // at 1080 px the threshold is 162, so a visible frame of 700 px (380 covered) is
                // open.
                val open = coveredHeight > (screenHeight * 0.15)

                // Comparing against the shared state makes a stream of layout passes send one open
                // or close event each, not one per pass.
                if (open == isKeyboardVisible) return@addOnGlobalLayoutListener

                if (open) {
                    isKeyboardVisible = true
                    keyboardHeight = coveredHeight
                    val webView = WebEngine.webView
                    // post runs the script on the view's thread, and WebEngine.webView is read
                    // again at run time so the script goes to whichever WebView is current then.
                    webView?.post {
                        val currentWebView = WebEngine.webView
                        currentWebView?.evaluateJavascript(
                                "window.onKeyboardOpened && window.onKeyboardOpened($keyboardHeight);",
                                null,
                        )
                    }
                } else {
                    isKeyboardVisible = false
                    keyboardHeight = 0
                    val webView = WebEngine.webView
                    webView?.post {
                        val currentWebView = WebEngine.webView
                        currentWebView?.evaluateJavascript(
                                "window.onKeyboardClosed && window.onKeyboardClosed();",
                                null,
                        )
                    }
                }
            }
            keyboardListenerInstalled = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With no focused view it returns early and leaves state and the page untouched.
     */
    fun closeKeyboard() {
        try {
            val view = activity.currentFocus ?: return
            val inputMethodManager =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as
                            InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            // Resetting state here before the layout changes means the global listener later sees
            // open equal to isKeyboardVisible and skips, so the page gets a single
            // onKeyboardClosed.
            isKeyboardVisible = false
            keyboardHeight = 0
            val webView = WebEngine.webView
            webView?.post {
                val currentWebView = WebEngine.webView
                currentWebView?.evaluateJavascript(
                        "window.onKeyboardClosed && window.onKeyboardClosed();",
                        null,
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isKeyboardOpen(): Boolean {
        return isKeyboardVisible
    }

    /**
     * In pixels, and 0 whenever the keyboard is considered closed.
     */
    fun getKeyboardHeight(): Int {
        return keyboardHeight
    }

    fun getHdmiCecStatus(): String {
        return lastHdmiCecStatus
    }

    /**
     * Available means the system feature exists and either the manager or the raw binder was
     * found: feature true, manager null, binder present gives true. The check also records a
     * status line with the device type property.
     */
    fun isHdmiCecAvailable(): Boolean {
        return try {
            val hasFeature = activity.packageManager.hasSystemFeature("android.hardware.hdmi.cec")
            val manager = getHdmiControlManager()
            val hasManager = manager != null
            val standbyBinder = getHdmiControlServiceBinder()
            val hasBinder = standbyBinder != null
            val available = hasFeature && (hasManager || hasBinder)

            setHdmiCecStatus(
                    "isHdmiCecAvailable: " + available +
                            ", feature=" + hasFeature +
                            ", manager=" + hasManager +
                            ", binder=" + hasBinder +
                            ", deviceType=" + getSystemProperty("ro.hdmi.device_type"),
            )
            available
        } catch (e: Exception) {
            setHdmiCecStatus("isHdmiCecAvailable: error ${getExceptionMessage(e)}")
            false
        }
    }

    /**
     * Tries the playback client first and falls back to the raw service binder only if that
     * returns false; the return value only says the standby command was sent.
     */
    fun turnOffTv(): Boolean {
        return try {
            setHdmiCecStatus("turnOffTv: called, deviceType=" + getSystemProperty("ro.hdmi.device_type"))

            if (sendHdmiCecStandbyWithManager()) {
                setHdmiCecStatus("turnOffTv: standby sent with HdmiPlaybackClient")
                return true
            }

            val sent = sendHdmiCecStandbyWithService()
            setHdmiCecStatus("turnOffTv: service result=$sent")
            sent
        } catch (e: Exception) {
            setHdmiCecStatus("turnOffTv: error ${getExceptionMessage(e)}")
            false
        }
    }

    /**
     * Public entry point; starts the retry count at 1.
     */
    fun turnOnTv(): Boolean {
        return turnOnTv(1)
    }

    /**
     * true only means oneTouchPlay was dispatched; its real outcome arrives later in the callback
     * and is visible only through the status string.
     */
    private fun turnOnTv(attempt: Int): Boolean {
        return try {
            val manager = getHdmiControlManager()
            if (manager == null) {
                setHdmiCecStatus("turnOnTv: manager is null")
                return false
            }

            val getPlaybackClient = manager.javaClass.getMethod("getPlaybackClient")
            val playbackClient = getPlaybackClient.invoke(manager)
            if (playbackClient == null) {
                setHdmiCecStatus("turnOnTv: playback client is null")
                return false
            }

            val callbackClass = Class.forName("android.hardware.hdmi.HdmiPlaybackClient\$OneTouchPlayCallback")
            // The proxy reacts only to onComplete with at least one argument and returns null for
            // every method it is called with.
            val callback = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { _, method, args ->
                if ("onComplete" == method.name && args != null && args.isNotEmpty()) {
                    val result = args[0] as Int
                    setHdmiCecStatus("turnOnTv: oneTouchPlay result=" + getHdmiControlResultName(result) + ", attempt=" + attempt)
                    // A non-success result schedules another try on the main looper after 5 s
                    // while attempt is under 3, so there are at most three attempts: 1, 2 and 3.
                    if (result != SEND_MESSAGE_RESULT_SUCCESS && attempt < 3) {
                        Handler(Looper.getMainLooper()).postDelayed({ turnOnTv(attempt + 1) }, 5000)
                    }
                }
                null
            }

            val oneTouchPlay = playbackClient.javaClass.getMethod("oneTouchPlay", callbackClass)
            oneTouchPlay.invoke(playbackClient, callback)
            setHdmiCecStatus("turnOnTv: oneTouchPlay sent, attempt=$attempt")
            true
        } catch (e: Exception) {
            setHdmiCecStatus("turnOnTv: error ${getExceptionMessage(e)}")
            false
        }
    }

    /**
     * Wakes the TV with oneTouchPlay and sends standby about 1 s after onComplete, whatever the
     * result. A missing manager or playback client, or any exception, goes straight to turnOffTv
     * and returns its result.
     */
    fun turnOffTvAfterOneTouchPlay(): Boolean {
        return try {
            val manager = getHdmiControlManager()
            if (manager == null) {
                setHdmiCecStatus("turnOffTvAfterOneTouchPlay: manager is null")
                return turnOffTv()
            }

            val getPlaybackClient = manager.javaClass.getMethod("getPlaybackClient")
            val playbackClient = getPlaybackClient.invoke(manager)
            if (playbackClient == null) {
                setHdmiCecStatus("turnOffTvAfterOneTouchPlay: playback client is null")
                return turnOffTv()
            }

            // A one-element array gives the callback and the fallback timer a mutable flag they
            // can both capture.
            val callbackCompleted = booleanArrayOf(false)
            val callbackClass = Class.forName("android.hardware.hdmi.HdmiPlaybackClient\$OneTouchPlayCallback")
            val callback = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { _, method, args ->
                if ("onComplete" == method.name && args != null && args.isNotEmpty()) {
                    callbackCompleted[0] = true
                    setHdmiCecStatus("oneTouchPlay: result=" + args[0])
                    Handler(Looper.getMainLooper()).postDelayed({ turnOffTv() }, 1000)
                }
                null
            }

            val oneTouchPlay = playbackClient.javaClass.getMethod("oneTouchPlay", callbackClass)
            oneTouchPlay.invoke(playbackClient, callback)
            setHdmiCecStatus("turnOffTvAfterOneTouchPlay: oneTouchPlay sent, fallback standby scheduled")

            // If onComplete hasn't arrived within 5 s, the fallback sends standby anyway.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!callbackCompleted[0]) {
                    turnOffTv()
                }
            }, 5000)
            true
        } catch (e: Exception) {
            setHdmiCecStatus("turnOffTvAfterOneTouchPlay: error ${getExceptionMessage(e)}")
            turnOffTv()
        }
    }

    /**
     * Returns the object behind the hdmi_control service name, or null when the device has none.
     */
    private fun getHdmiControlManager(): Any? {
        return try {
            activity.getSystemService(HDMI_CEC_SERVICE)
        } catch (e: Exception) {
            setHdmiCecStatus("getHdmiControlManager: error ${getExceptionMessage(e)}")
            null
        }
    }

    /**
     * Gets the raw binder from the hidden ServiceManager; a non-IBinder result becomes null
     * through the safe cast.
     */
    private fun getHdmiControlServiceBinder(): IBinder? {
        return try {
            val serviceManagerClass = Class.forName("android.os.ServiceManager")
            val getService = serviceManagerClass.getMethod("getService", String::class.java)
            getService.invoke(null, HDMI_CEC_SERVICE) as? IBinder
        } catch (e: Exception) {
            setHdmiCecStatus("getHdmiControlServiceBinder: error ${getExceptionMessage(e)}")
            null
        }
    }

    /**
     * Manager path: calls sendStandby on the HdmiPlaybackClient found by reflection. false means
     * that path was unavailable or threw, which sends turnOffTv on to the service path.
     */
    private fun sendHdmiCecStandbyWithManager(): Boolean {
        return try {
            val manager = getHdmiControlManager()
            if (manager == null) {
                setHdmiCecStatus("sendHdmiCecStandbyWithManager: manager is null")
                return false
            }

            val getPlaybackClient = manager.javaClass.getMethod("getPlaybackClient")
            val playbackClient = getPlaybackClient.invoke(manager)
            if (playbackClient == null) {
                setHdmiCecStatus("sendHdmiCecStandbyWithManager: playback client is null")
                return false
            }

            val sendStandby = playbackClient.javaClass.getMethod("sendStandby")
            sendStandby.invoke(playbackClient)
            true
        } catch (e: Exception) {
            setHdmiCecStatus("sendHdmiCecStandbyWithManager: error ${getExceptionMessage(e)}")
            false
        }
    }

    /**
     * Binder path: turns the raw binder into the service interface through its Stub and calls the
     * two-int sendStandby overload.
     */
    private fun sendHdmiCecStandbyWithService(): Boolean {
        return try {
            val binder = getHdmiControlServiceBinder()
            if (binder == null) {
                setHdmiCecStatus("sendHdmiCecStandbyWithService: binder is null")
                return false
            }

            val stubClass = Class.forName("android.hardware.hdmi.IHdmiControlService\$Stub")
            val asInterface = stubClass.getMethod("asInterface", IBinder::class.java)
            val service = asInterface.invoke(null, binder)
            if (service == null) {
                setHdmiCecStatus("sendHdmiCecStandbyWithService: service is null")
                return false
            }

            val serviceClass = Class.forName("android.hardware.hdmi.IHdmiControlService")
            val sendStandby =
                    serviceClass.getMethod(
                            "sendStandby",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                    )
            // Device type 4 (playback), device id 0
            sendStandby.invoke(service, 4, 0)
            true
        } catch (e: Exception) {
            setHdmiCecStatus("sendHdmiCecStandbyWithService: error ${getExceptionMessage(e)}")
            false
        }
    }

    /**
     * Every HDMI-CEC step goes through here, so the latest message is both logged under TAG and
     * kept for getHdmiCecStatus.
     */
    private fun setHdmiCecStatus(status: String) {
        lastHdmiCecStatus = status
        Log.d(TAG, status)
    }

    /**
     * Reflective calls wrap errors in InvocationTargetException; unwrapping gives lines such as
     * "SecurityException: ..." in place of the wrapper's name and null message.
     */
    private fun getExceptionMessage(e: Exception): String {
        val cause = if (e is InvocationTargetException) e.targetException else e
        return cause.javaClass.simpleName + ": " + cause.message
    }

    /**
     * Reads a system property through the hidden SystemProperties.get with "" as default, so a
     * missing key and a failed reflection both give "".
     */
    private fun getSystemProperty(key: String): String {
        return try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java, String::class.java)
            get.invoke(null, key, "") as String
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Turns a oneTouchPlay result code into text for the status line, e.g. 1 becomes "TIMEOUT(1)"
     * and 9 becomes "UNKNOWN(9)".
     */
    private fun getHdmiControlResultName(result: Int): String {
        return when (result) {
            SEND_MESSAGE_RESULT_SUCCESS -> "SUCCESS($result)"
            SEND_MESSAGE_RESULT_TIMEOUT -> "TIMEOUT($result)"
            SEND_MESSAGE_RESULT_SOURCE_NOT_AVAILABLE -> "SOURCE_NOT_AVAILABLE($result)"
            SEND_MESSAGE_RESULT_TARGET_NOT_AVAILABLE -> "TARGET_NOT_AVAILABLE($result)"
            SEND_MESSAGE_RESULT_ALREADY_IN_PROGRESS -> "ALREADY_IN_PROGRESS($result)"
            SEND_MESSAGE_RESULT_EXCEPTION -> "EXCEPTION($result)"
            SEND_MESSAGE_RESULT_INCORRECT_MODE -> "INCORRECT_MODE($result)"
            SEND_MESSAGE_RESULT_COMMUNICATION_FAILED -> "COMMUNICATION_FAILED($result)"
            else -> "UNKNOWN($result)"
        }
    }

    /**
     * A non-null body makes the request a JSON POST and a null body leaves it a GET; an empty
     * string still posts an empty body. No User-Agent is set here.
     */
    fun executeHttpRequestAsync(url: String, body: String?, callback: Callback) {
        Thread {
                    val policy = ThreadPolicy.Builder().permitAll().build()
                    StrictMode.setThreadPolicy(policy)

                    val requestBuilder = Request.Builder().url(url)
                    if (body != null) {
                        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                        val requestBody = body.toRequestBody(mediaType)
                        requestBuilder.post(requestBody)
                    }

                    val request = requestBuilder.build()
                    client.newCall(request).enqueue(callback)
                }
                .start()
    }

    private companion object {
        // The window's keyboard, shared by every Device: MainActivity's listens, the bridge's reads.
        var isKeyboardVisible = false
        /**
         * Written by the layout listener and closeKeyboard, and read by isKeyboardOpen and
         * getKeyboardHeight.
         */
        var keyboardHeight = 0
        const val TAG = "INO_WEB_ENGINE"
        /**
         * The same name is used for getSystemService and for the ServiceManager lookup.
         */
        const val HDMI_CEC_SERVICE = "hdmi_control"
        /**
         * Only 0 counts as success: turnOnTv retries on any other code, and
         * getHdmiControlResultName names codes 0 through 7.
         */
        const val SEND_MESSAGE_RESULT_SUCCESS = 0
        const val SEND_MESSAGE_RESULT_TIMEOUT = 1
        const val SEND_MESSAGE_RESULT_SOURCE_NOT_AVAILABLE = 2
        const val SEND_MESSAGE_RESULT_TARGET_NOT_AVAILABLE = 3
        const val SEND_MESSAGE_RESULT_ALREADY_IN_PROGRESS = 4
        const val SEND_MESSAGE_RESULT_EXCEPTION = 5
        const val SEND_MESSAGE_RESULT_INCORRECT_MODE = 6
        const val SEND_MESSAGE_RESULT_COMMUNICATION_FAILED = 7
    }
}
