package com.dortedor.app.utils

import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared helper for parsing and building W3C ClearKey JSON configurations.
 */
object ClearKeyUtils {
    private const val TAG = "ClearKeyUtils"

    /**
     * Parses flexible DRM input (Shaka JSON, JSON List, Hex, or Base64) into clean W3C ClearKey JSON.
     * Returns the trimmed input if it is an HTTP/HTTPS URL, or null if the key string is null or blank
     * or yields no valid key entries.
     */
    fun parseAndBuildClearKeyJson(rawKey: String?): String? {
        if (rawKey.isNullOrBlank()) return null

        val trimmed = rawKey.trim()

        // Inline URLs are passed through unchanged
        if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            // This is a URL, not JSON, so callers must tell the two results apart.
            return trimmed
        }

        // Split key string by pipe to handle multiple keys
        val segments = trimmed.split("|")
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "0:0" }

        val keyEntries = mutableListOf<Pair<String, String>>()

        for (segment in segments) {
            // Splitting on "|" happens before JSON parsing, so a JSON segment must not contain
            // "|". Segments with neither JSON nor a colon are dropped.
            if (segment.startsWith("{") || segment.startsWith("[")) {
                // JSON parsing mode
                parseJsonSegment(segment, keyEntries)
            } else if (segment.contains(":")) {
                // KID:KEY parsing mode
                parseColonSegment(segment, keyEntries)
            }
        }

        // Duplicate KIDs are not removed, so every parsed pair is emitted in input order.
        if (keyEntries.isEmpty()) {
            Log.w(TAG, "No valid ClearKey entries parsed")
            return null
        }

        // Construct clean W3C-standard ClearKey JSON Response
        val jsonEntries = keyEntries.joinToString(",") { (kidB64Url, keyB64Url) ->
            """{"kty":"oct","k":"$keyB64Url","kid":"$kidB64Url"}"""
        }
        val resultJson = """{"keys":[$jsonEntries],"type":"temporary"}"""
        Log.d(TAG, "✅ Clean W3C ClearKey JSON generated (${keyEntries.size} key(s))")
        return resultJson
    }

    private fun parseJsonSegment(jsonStr: String, outList: MutableList<Pair<String, String>>) {
        try {
            // Match either a single Shaka JSON Object {"kid": "...", "key": "..."}
            // or a list of Shaka JSON Objects [{"kid": "...", "key": "..."}]
            if (jsonStr.startsWith("{")) {
                val obj = JSONObject(jsonStr)
                if (obj.has("keys")) {
                    // Multi keys array nested in object
                    val keysArray = obj.getJSONArray("keys")
                    for (i in 0 until keysArray.length()) {
                        val keyObj = keysArray.getJSONObject(i)
                        extractAndAddKeyPair(keyObj, outList)
                    }
                } else {
                    // Single key object
                    extractAndAddKeyPair(obj, outList)
                }
            } else if (jsonStr.startsWith("[")) {
                // Array of objects
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    val keyObj = array.getJSONObject(i)
                    extractAndAddKeyPair(keyObj, outList)
                }
            }
        } catch (e: Exception) {
            // Any pairs added before the failure stay in the list. The rest of the segment is
            // skipped, and other segments are still parsed.
            Log.e(TAG, "Error parsing DRM JSON segment: ${e.message}", e)
        }
    }

    private fun extractAndAddKeyPair(keyObj: JSONObject, outList: MutableList<Pair<String, String>>) {
        // KID from "kid", "kId" or "keyId"; key from "k" or "key"
        val kidRaw = keyObj.optString("kid").takeIf { it.isNotEmpty() }
            ?: keyObj.optString("kId").takeIf { it.isNotEmpty() }
            ?: keyObj.optString("keyId").takeIf { it.isNotEmpty() }
            ?: ""
        val kRaw = keyObj.optString("k").takeIf { it.isNotEmpty() }
            ?: keyObj.optString("key").takeIf { it.isNotEmpty() }
            ?: ""

        // An object missing either the KID or the key is skipped silently.
        if (kidRaw.isNotEmpty() && kRaw.isNotEmpty()) {
            val kidB64Url = normalizeToBase64Url(kidRaw)
            val keyB64Url = normalizeToBase64Url(kRaw)
            if (kidB64Url != null && keyB64Url != null) {
                outList.add(Pair(kidB64Url, keyB64Url))
            }
        }
    }

    private fun parseColonSegment(colonStr: String, outList: MutableList<Pair<String, String>>) {
        // Only the first colon splits, so any later colons stay in the key part.
        val parts = colonStr.split(":", limit = 2)
        if (parts.size == 2) {
            val kidRaw = parts[0].trim()
            val kRaw = parts[1].trim()

            val kidB64Url = normalizeToBase64Url(kidRaw)
            val keyB64Url = normalizeToBase64Url(kRaw)
            if (kidB64Url != null && keyB64Url != null) {
                outList.add(Pair(kidB64Url, keyB64Url))
            }
        }
    }

    /**
     * Normalizes any KID/KEY input format into a clean Base64Url encoded string (no padding).
     * Supports hex, Base64, and Base64Url formats.
     */
    private fun normalizeToBase64Url(input: String): String? {
        val clean = input.trim()
        // "0" and "0:0" are placeholders and produce no key.
        if (clean.isEmpty() || clean == "0" || clean == "0:0") return null

        // Check if string is hex encoded (length 32, all characters are hex-digits)
        val isHex = clean.length == 32 && clean.all { it in "0123456789abcdefABCDEF" }
        if (isHex) {
            return try {
                val bytes = ByteArray(16)
                for (i in 0 until 32 step 2) {
                    bytes[i / 2] = clean.substring(i, i + 2).toInt(16).toByte()
                }
                // Encode to Base64Url without padding
                Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).trim()
            } catch (e: Exception) {
                null
            }
        }

        // Try decoding as Base64 / Base64Url
        return try {
            // Replace URL-unsafe characters with URL-safe chars
            val urlSafe = clean.replace('+', '-').replace('/', '_').replace("=", "")
            // A 16-byte value encoded as Base64Url without padding is always 22 characters, so
            // input of that length is returned as is, without being decoded.
            if (urlSafe.length == 22) {
                urlSafe
            } else {
                // Decode standard Base64 and encode to Base64Url
                val decoded = Base64.decode(clean, Base64.DEFAULT)
                Base64.encodeToString(decoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).trim()
            }
        } catch (e: Exception) {
            null
        }
    }
}
