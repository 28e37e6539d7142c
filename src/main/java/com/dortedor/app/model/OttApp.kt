package com.dortedor.app.model

/**
 * Defaults on every property give Firebase the no-argument constructor it needs; the properties are
 * var because Firebase fills an object through setters or public fields.
 */
data class OttApp(
    var name: String = "",
    var logo: String = "",
    var url: String = ""
)
