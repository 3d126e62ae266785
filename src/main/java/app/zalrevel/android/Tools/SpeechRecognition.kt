/*
 * Connects Android's SpeechRecognizer to a web page. At construction the recognizer and a
 * free-form recognition intent are built on the main thread. startVoiceRecognition either asks for
 * RECORD_AUDIO or starts listening with that intent. The nested listener turns recognizer events
 * into JavaScript calls on window.Android.voiceCallbacks through WebEngine.webView. Start and stop
 * are posted to the main looper like the setup, so a call made after construction is queued behind
 * initialisation. A call that runs before the setup has run finds null fields and does nothing.
 */
package app.zalrevel.android.Tools

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.zalrevel.android.Engine.WebEngine

import org.json.JSONObject

import java.util.Locale

/**
 * A null locale means the device default, read when the posted initialisation runs, not when the
 * object is built.
 */
class SpeechRecognition(
    private val activity: Activity,
    private val locale: Locale?
) {
    private val TAG = "SpeechRecognition"
    /**
     * Sent with the permission request, so the grant or denial comes back to the activity's
     * permission-result callback tagged with 200.
     */
    private val PERMISSION_REQUEST_CODE = 200

    /**
     * Both fields stay null until the posted initSpeechRecognition has run, and every use goes
     * through a safe call.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    private var speechRecognizerIntent: Intent? = null

    init {
        // SpeechRecognizer only works on the main thread; the page calls from its own thread.
        Handler(Looper.getMainLooper()).post { initSpeechRecognition(locale) }
    }

    // region Permission Handling

    private fun requestMicrophonePermission() {
        // This is true only when the user has denied before without choosing not to be asked
        // again, so the toast explains the reason just before the system dialog appears.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            Toast.makeText(
                activity,
                "Microphone access is required for voice recognition.",
                Toast.LENGTH_SHORT
            ).show()
        }

        // The request is asynchronous and does not start listening, so startVoiceRecognition
        // returns without recognition running.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            PERMISSION_REQUEST_CODE
        )
    }

    private fun hasMicrophone(context: Context): Boolean {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)

        // The feature check result is ignored; a microphone is always assumed.
        return true
    }

    // endregion

    // region Start/Stop Voice Recognition

    fun stopVoiceRecognition() {
        try {
            // With no recognizer yet nothing is posted; the stop itself runs on the main thread
            // because SpeechRecognizer has to be driven from there.
            speechRecognizer?.let { recognizer ->
                Handler(Looper.getMainLooper()).post {
                    recognizer.stopListening()
                    Log.d("Voice", "Voice stopped")
                }
            }
        } catch (e: Exception) {
            Log.d("Voice", e.message ?: "Unknown error")
        }
    }

    fun startVoiceRecognition() {
        if (!hasMicrophone(activity)) {
            Toast.makeText(activity, "No microphone found", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val permission = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO
            )

            // Listening starts only once the permission is already held; otherwise this call only
            // triggers the permission flow.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "startVoiceRecognition: Requesting permission")
                requestMicrophonePermission()
            } else {
                Log.d(TAG, "startVoiceRecognition: Starting voice recognition")
                // The intent carries the language model and tag built in initSpeechRecognition; if
                // it is still null, listening does not start.
                Handler(Looper.getMainLooper()).post {
                    speechRecognizerIntent?.let { intent ->
                        speechRecognizer?.startListening(intent)
                    }
                }
            }

            Log.d(TAG, "startVoiceRecognition: only want to say that function finished")
        } catch (e: Exception) {
            Log.d(TAG, "VoiceRecognition error: ${e.message}")
        }
    }

    // endregion

    // region Initialization and Recognition Listener

    private fun initSpeechRecognition(
        locale: Locale?
    ) {
        // The recognizer gets a BCP 47 tag, so Locale("en", "US") is sent as "en-US".
        val language = locale ?: Locale.getDefault()

        // The recognizer is bound to the activity and reports every event to one
        // VoiceRecognitionListener.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity).apply {
            setRecognitionListener(VoiceRecognitionListener())
        }

        speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.toLanguageTag())
        }

        speechRecognizer?.stopListening()
    }

    /**
     * Listener for SpeechRecognizer events.
     */
    private class VoiceRecognitionListener : RecognitionListener {
        /**
         * The recognizer calls this once the audio input is open; the page receives onStart() with
         * no arguments, and the evaluation result is ignored.
         */
        override fun onReadyForSpeech(params: Bundle) {
            WebEngine.webView?.evaluateJavascript("window.Android.voiceCallbacks.onStart()", null)
        }

        /**
         * The speech start, level, raw audio, partial-result and event callbacks are left empty,
         * so the page only hears about ready, end, error and final results.
         */
        override fun onBeginningOfSpeech() {}

        override fun onRmsChanged(rmsdB: Float) {}

        override fun onBufferReceived(buffer: ByteArray) {}

        /**
         * This fires when the user stops talking, before any result or error arrives, so the page
         * gets onEnd() ahead of onResult or onError.
         */
        override fun onEndOfSpeech() {
            WebEngine.webView?.evaluateJavascript("window.Android.voiceCallbacks.onEnd()", null)
        }

        /**
         * The readable message goes only to the log; the page's onError() gets no code or text, so
         * an unlisted code such as 99 is logged as "Unknown recognition error: 99".
         */
        override fun onError(error: Int) {
            val errorMessage = when (error) {
                SpeechRecognizer.ERROR_AUDIO -> "Audio recording error."
                SpeechRecognizer.ERROR_CLIENT -> "Client-side error."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions."
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "Language not supported."
                SpeechRecognizer.ERROR_NETWORK -> "Network-related error."
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network operation timed out."
                SpeechRecognizer.ERROR_NO_MATCH -> "No recognition result matched."
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy."
                SpeechRecognizer.ERROR_SERVER -> "Server has an error."
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input detected."
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "Too many recognition requests."
                else -> "Unknown recognition error: $error"
            }
            Log.d("Voice", errorMessage)
            WebEngine.webView?.evaluateJavascript("window.Android.voiceCallbacks.onError()", null)
        }

        override fun onResults(results: Bundle) {
            Log.d("Voice", "onResultsCallback")
            // Only the first hypothesis is sent. A null or empty list sends nothing, so the page
            // gets onEnd without a matching onResult.
            val matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            if (!matches.isNullOrEmpty()) {
                // For the text say "hi", JSONObject.quote yields "say \"hi\"" with surrounding
                // quotes, which the page then receives as one string argument.
                val query = matches[0]
                // Quote the recognized text as a JS string literal so quotes in it cannot break out
                val jsCode = "window.Android.voiceCallbacks.onResult(${JSONObject.quote(query)})"
                WebEngine.webView?.evaluateJavascript(jsCode, null)
            }
        }

        override fun onPartialResults(partialResults: Bundle) {}
        override fun onEvent(eventType: Int, params: Bundle) {}
    }

    // endregion
}
