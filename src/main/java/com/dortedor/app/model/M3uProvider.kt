/*
 * Describes a provider that can nest child providers through items, forming a tree whose leaves
 * leave items null.
 */
package com.dortedor.app.model

data class M3uProvider(
    val name: String = "",
    val category: String = "",
    val logo: String = "",
    val m3u: String = "",
    val url: String = "",
    val passcode: String = "",
    val type: String = "",
    val isPaid: Boolean = true,
    val items: List<M3uProvider>? = null
)
