/*
 * Downloads an APK over HTTP into the app cache while a non-cancelable progress dialog is shown,
 * then hands the file to the system package installer. Dialog work runs on the main looper through
 * a Handler. A plain background thread does the network copy and posts back to the main thread for
 * progress updates, for dismissal, and for either the install step or a failure toast. The thread
 * starts inside the posted block, so the dialog and progress bar already exist when it posts
 * updates.
 */
package app.zalrevel.android.Tools

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class ApkInstaller {

    /**
     * Returns at once, because all work is posted or threaded, so any thread can call it. A null
     * title falls back to a default.
     */
    fun downloadAndInstallApk(context: Context, apkUrl: String, dialogTitle: String?) {
        val title = dialogTitle ?: "Downloading APK"
        val mainHandler = Handler(Looper.getMainLooper())

        // Show progress dialog on main thread
        mainHandler.post {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)

            val layout = LinearLayout(context).apply {
                setPadding(50, 60, 50, 60)
                orientation = LinearLayout.VERTICAL
            }

            val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                isIndeterminate = false
            }
            layout.addView(progressBar)
            builder.setView(layout)

            // Non-cancelable, so the user cannot dismiss the dialog while the download thread
            // still updates and dismisses it.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()

            // Download APK in background
            Thread(Runnable {
                try {
                    val url = URL(apkUrl)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connect()

                    val fileLength = connection.contentLength
                    val input = connection.inputStream
                    // The name is fixed, so each download overwrites the previous file in the
                    // cache directory.
                    val apkFile = File(context.cacheDir, "temp_installer.apk")
                    val output = FileOutputStream(apkFile)

                    var total: Long = 0
                    val buffer = ByteArray(4096)
                    var count: Int
                    var lastProgress = 0

                    while (input.read(buffer).also { count = it } != -1) {
                        total += count
                        output.write(buffer, 0, count)

                        // contentLength is -1 when the server sends no length, and the bar then
                        // stays at 0.
                        if (fileLength > 0) {
                            // Percentage from the bytes so far: for example, 1,536 of 4,096 bytes
                            // gives 37. A new value is posted only when the whole percent changes.
                            val progress = (total * 100 / fileLength).toInt()
                            if (progress != lastProgress) {
                                lastProgress = progress
                                mainHandler.post { progressBar.progress = progress }
                            }
                        }
                    }

                    output.close()
                    input.close()
                    connection.disconnect()

                    Log.i("APK_INSTALL", "APK downloaded to: " + apkFile.absolutePath)

                    mainHandler.post {
                        dialog.dismiss()
                        installApk(context, apkFile)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    mainHandler.post {
                        dialog.dismiss()
                        Toast.makeText(context, "Download failed: " + e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }).start()
        }
    }

    private fun installApk(context: Context, apkFile: File) {
        Log.i("APK_INSTALL", "installing " + apkFile.absolutePath + " size=" + apkFile.length())
        // The authority is the package name plus ".provider". It has to match a FileProvider
        // declaration whose paths cover the cache directory.
        val apkUri = FileProvider.getUriForFile(context, context.packageName + ".provider", apkFile)

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets startActivity work from a non-Activity context, and the read grant
            // lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(installIntent)
    }
}
