/*
 * Holds link strings shared across the app. fetchLinks fills them asynchronously, from an HTTP
 * endpoint when SecureConfigManager supplies a URL, or else from a database node.
 */
package com.dortedor.app.utils

import com.google.firebase.database.FirebaseDatabase
import okhttp3.Request

object LinkManager {
    /**
     * Every field starts empty and stays so until a callback fills it, so readers must allow an
     * empty string.
     */
    var telegramadmin: String = ""
    var telegramgroup: String = ""
    var website: String = ""
    var appUpdate: String = ""
    var tvAds: String = ""
    var premiumUserRing: String = ""

    fun fetchLinks() {
        val secureUrl = SecureConfigManager.getAppUpdateUrl()
        if (!secureUrl.isNullOrEmpty()) {
            val request = Request.Builder().url(secureUrl).build()
            NetworkClient.get().newCall(request).enqueue(LinkFetchCallback())
        } else {
            val database = FirebaseDatabase.getInstance()
            val myRef = database.getReference("appupdatelins")
            myRef.addValueEventListener(LinkFetchValueListener())
        }
    }
}
