/*
 * Adds an app-ID header taken from Keys to requests whose host is the pinned host or falls under
 * either listed domain suffix; other requests pass through unchanged.
 */
package com.dortedor.app.utils

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class SecurityHeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val host = original.url.host
        
        if (host == "omnix-empire-database.pages.dev" || 
            matchesDomain(host, "pages.dev") || 
            matchesDomain(host, "workers.dev")) {
            
            Log.d("NetworkClient", "Applying security headers for: ${original.url.host}")
            
            val request = original.newBuilder()
                .header("X-OMNIX-App-ID", Keys.getOmnixSecret())
                .build()
            return chain.proceed(request)
        }
        
        return chain.proceed(original)
    }

    private fun matchesDomain(host: String, domain: String): Boolean {
        val normalized = host.lowercase()
        // Matches the domain itself or any subdomain. The leading dot stops a host that only ends
        // in the same letters, without a dot boundary, from matching.
        return normalized == domain || normalized.endsWith(".$domain")
    }
}
