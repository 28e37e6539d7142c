/*
 * Handles the HTTP reply to LinkManager's request by parsing the body as a JSON object and copying
 * each known key's string into the matching LinkManager field.
 */
package com.dortedor.app.utils

import com.google.gson.JsonParser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class LinkFetchCallback : Callback {
    /**
     * Network failures are ignored, so LinkManager keeps its previous values.
     */
    override fun onFailure(call: Call, e: IOException) {}
    override fun onResponse(call: Call, response: Response) {
        response.body?.string()?.let { json ->
            try {
                val obj = JsonParser.parseString(json).asJsonObject
                // A missing key leaves its field unchanged. A value that can't be read as a
                // string, or a body that isn't a JSON object, throws and is swallowed, so fields
                // copied before it stay set and later ones are skipped.
                obj.get("telegramadmin")?.asString?.let { LinkManager.telegramadmin = it }
                obj.get("telegramgroup")?.asString?.let { LinkManager.telegramgroup = it }
                obj.get("officialwebsite")?.asString?.let { LinkManager.website = it }
                obj.get("update")?.asString?.let { LinkManager.appUpdate = it }
                obj.get("tvads")?.asString?.let { LinkManager.tvAds = it }
                obj.get("premiumUserRing")?.asString?.let { LinkManager.premiumUserRing = it }
            } catch (ignored: Exception) {}
        }
    }
}
