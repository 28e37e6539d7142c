package com.dortedor.app.model

/**
 * Defaults on every property give Firebase the no-argument constructor it needs.
 */
data class OttApp(
    val name: String = "",
    val logo: String = "",
    val url: String = ""
)
