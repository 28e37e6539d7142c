/*
 * Builds one OkHttpClient on first use and shares it. It pins certificates for a single host, uses
 * 60-second timeouts, sends no cookies, bypasses proxies and adds the header interceptor. Callers
 * that need other settings take a builder derived from it.
 */
package com.dortedor.app.utils

import android.util.Log
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.OkHttpClient

object NetworkClient {
    /**
     * Null until the first get, and only assigned inside the lock.
     */
    private var client: OkHttpClient? = null

    // Certificate Pinning for security
    private val certificatePinner = CertificatePinner.Builder()
        .add("omnix-empire-database.pages.dev", "sha256/PKcC65oK34N/mSfOisCmVM0ney/ubeh9OiVVmW6Od0Y=")
        .build()

    fun get(): OkHttpClient {
        // The outer check skips the lock once the client exists. The inner check stops two threads
        // that both saw null from each building a client.
        if (client == null) {
            synchronized(NetworkClient::class.java) {
                if (client == null) {
                    client = buildClient()
                }
            }
        }
        return client!!
    }

    private fun buildClient(): OkHttpClient {
        Log.d("NetworkClient", "Building Standard OkHttpClient")
        // Only connections to the pinned host are checked against the pin; other hosts get normal
        // certificate validation.
        val builder = OkHttpClient.Builder()
            .certificatePinner(certificatePinner)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectionPool(ConnectionPool(5, 60, TimeUnit.SECONDS))
            .cookieJar(CookieJar.NO_COOKIES)
            .proxy(Proxy.NO_PROXY)

        // Security header injection for pages.dev and workers.dev URLs
        builder.addInterceptor(SecurityHeaderInterceptor())

        return builder.build()
    }
    
    // Builder derived from the shared client
    fun getBuilder(): OkHttpClient.Builder {
        // newBuilder shares the pool, dispatcher and interceptors with the shared client, and
        // settings changed on the returned builder leave the shared client untouched.
        return get().newBuilder()
    }
}
