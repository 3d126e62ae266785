package app.zalrevel.android.players

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import org.json.JSONException
import org.json.JSONObject

/**
 * Widevine license settings parsed from a JSON object of the form:
 *
 *   { "licenseUrl": "...", "headers": { ... }, "multiSession": false }
 *
 * The license URL is where the player sends the Widevine challenge, optionally with
 * extra request headers and a multi-session flag.
 */
class DrmConfig(
    val licenseUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val multiSession: Boolean = false
) {
    /** Builds the Media3 [MediaItem.DrmConfiguration] for Widevine. */
    fun toMediaItemDrm(): MediaItem.DrmConfiguration =
        MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
            .setLicenseUri(licenseUrl)
            .setLicenseRequestHeaders(headers)
            .setMultiSession(multiSession)
            .build()

    companion object {
        /**
         * Parses a DRM JSON object. Returns null if [json] is null or blank, or if its
         * trimmed `licenseUrl` is empty. Malformed JSON throws [JSONException].
         */
        @Throws(JSONException::class)
        fun fromJson(json: String?): DrmConfig? {
            // Null and whitespace-only input both mean no DRM rather than a parse error.
            if (json.isNullOrBlank()) return null
            val root = JSONObject(json)
            // A missing key reads as an empty string, which the next check turns into null.
            val licenseUrl = root.optString("licenseUrl").trim()
            if (licenseUrl.isEmpty()) return null

            // Null when "headers" is absent or not an object, and the map then stays empty.
            val headersJson = root.optJSONObject("headers")
            val headers = mutableMapOf<String, String>()
            if (headersJson != null) {
                val keys = headersJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Non-string values are kept in string form, so 5 becomes "5".
                    headers[key] = headersJson.optString(key)
                }
            }

            // "multiSession" falls back to false when it is absent.
            return DrmConfig(
                licenseUrl = licenseUrl,
                headers = headers,
                multiSession = root.optBoolean("multiSession", false)
            )
        }
    }
}
