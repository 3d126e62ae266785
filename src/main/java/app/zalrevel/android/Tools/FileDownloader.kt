/*
 * Fetches a file with OkHttp, writes it to a temporary file, then posts it as a multipart form to
 * an upload URL together with a token and an id. The outer class does the download. The nested
 * UploadTask starts only after the file is fully written, sends it, and deletes the temp file when
 * the request ends. Results go to a WebEngine built on the given activity, through sendCallback on
 * the UI thread: false on the failure paths and the upload's success flag otherwise. Both calls
 * are enqueued, so their callbacks run on OkHttp threads.
 */
package app.zalrevel.android.Tools

import android.app.Activity
import android.util.Log
import app.zalrevel.android.Engine.WebEngine
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class FileDownloader {
    val TAG = "TAG"
    /**
     * Returns at once. The coroutine only enqueues the call, so the download itself runs on
     * OkHttp's dispatcher thread, not on Dispatchers.IO.
     */
    fun downloadAndUploadFile(context: Activity, fileUrl: String, uploadUrl: String, token: String, id: String, client: OkHttpClient) {
        CoroutineScope(Dispatchers.IO).launch {
            val request = Request.Builder()
                .url(fileUrl)
                .build()
            client.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        context.runOnUiThread{
                            WebEngine( context).sendCallback(false)
                        }
                    }
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            val responseBody = response.body
                            if (responseBody != null) {
                                val inputStream = responseBody.byteStream()
                                val buffer = ByteArray(1024)
                                var outputStream: FileOutputStream? = null
                                // The prefix is "$id.m3u" and the null suffix gives the default
                                // ".tmp", so the file goes in the default temp directory with a
                                // generated name.
                                val tempFile = File.createTempFile("$id.m3u", null)

                                try {
                                    outputStream = FileOutputStream(tempFile)
                                    var bytesRead: Int
                                    var totalBytesRead = 0
                                    // Copies in 1 KB chunks and logs the running total after each
                                    // chunk.
                                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                        outputStream.write(buffer, 0, bytesRead)
                                        totalBytesRead += bytesRead
                                        Log.i(TAG, "doInBackground: $totalBytesRead bytes written to file")
                                    }
                                    Log.i(TAG, "doInBackground: File written successfully.")
                                    val paramsMap = mapOf(
                                        "token" to token,
                                        "id" to id
                                    )
                                    // Reached only after the copy loop ends. The token and id
                                    // travel as form fields, and UploadTask also uses the token as
                                    // the Authorization header.
                                    UploadTask(uploadUrl, tempFile, paramsMap, context, client).execute()
                                } catch (e: IOException) {
                                    context.runOnUiThread{
                                        WebEngine(context).sendCallback(false)
                                    }
                                    // On a write failure the partial file is removed, and the
                                    // upload is never started.
                                    tempFile.delete()
                                    Log.e(TAG, "doInBackground: Error writing to file.", e)
                                } finally {
                                    if (outputStream != null) {
                                        try {
                                            outputStream.close()
                                        } catch (e: IOException) {
                                            context.runOnUiThread{
                                                WebEngine(context).sendCallback(false)
                                            }
                                            Log.e(TAG, "doInBackground: Error closing FileOutputStream.", e)
                                        }
                                    }
                                }

                                // The response stream is closed separately whether or not the
                                // write succeeded; a close failure is only logged.
                                try {
                                    inputStream.close()
                                } catch (e: IOException) {
                                    Log.e(TAG, "doInBackground: Error closing InputStream.", e)
                                }
                            } else {
                                Log.e(TAG, "Response body is null")
                                context.runOnUiThread{
                                    WebEngine(context).sendCallback(false)
                                }
                            }
                        } else {
                            Log.e(TAG, "Error response code: ${response.code}")
                            // The unsuccessful response is closed to release its connection before
                            // the failure is reported.
                            response.close()
                            context.runOnUiThread{
                                WebEngine(context).sendCallback(false)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Uploads one temp file as a multipart POST. Both result callbacks delete that file, so it
     * lives only until the request ends.
     */
    class UploadTask(
        private val uploadUrl: String,
        private val tempFile: File,
        private val formData:Map<String,String>,
        private val context: Activity,
        private val client:OkHttpClient
    ) {
        private val TAG = "UploadTask"
        private val MEDIA_TYPE = "application/octet-stream".toMediaType()
        fun execute() {
            try {
                // FORM makes the body multipart/form-data. The text fields are added before the
                // file part, so they come first in the body.
                val requestBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

                for ((key, value) in formData) {
                    // Add form fields to requestBody
                    requestBuilder.addFormDataPart(key, value)
                }

                val fileRequestBody: RequestBody = tempFile.asRequestBody(MEDIA_TYPE)
                // The file goes in a part named "data", with the temp file's name as the filename
                // and an octet-stream type.
                val requestBody: RequestBody = requestBuilder
                    .addFormDataPart("data", tempFile.name, fileRequestBody)
                    .build()

                val request = Request.Builder()
                    .url(uploadUrl)
                    .addHeader("Authorization", formData["token"] ?: "")
                    .post(requestBody)
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        context.runOnUiThread { WebEngine(context).sendCallback(false) }
                        try {
                            if (tempFile.exists()) {
                                tempFile.delete()
                            }
                        } catch (exception: Exception) {
                            Log.i(TAG, "run: Cannot delete")
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        Log.i(TAG, "Upload answered ${response.code}")
                        // The body is read fully into a string only for logging, which also
                        // consumes and closes it.
                        response.body?.string()?.let { Log.i(TAG, "execute: $it") }
                        // Every HTTP status reaches onResponse, so success is judged by
                        // isSuccessful (2xx), not by which callback ran.
                        context.runOnUiThread { WebEngine(context).sendCallback(response.isSuccessful) }
                        try {
                            if (tempFile.exists()) {
                                tempFile.delete()
                            }
                        } catch (exception: Exception) {
                            Log.i(TAG, "run: Cannot delete")
                        }
                    }
                })
            } catch (e: Exception) {
                context.runOnUiThread { WebEngine(context).sendCallback(false) }
                Log.e(TAG, "execute: ", e)
            }
        }
    }
}
