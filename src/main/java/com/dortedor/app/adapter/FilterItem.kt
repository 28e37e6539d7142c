/*
 * One filter option; FilterAdapter toggles isSelected in place on click.
 */
package com.dortedor.app.adapter

data class FilterItem(
    val id: String,
    val name: String,
    val icon: String? = null,
    var count: Int = 0,
    var isSelected: Boolean = false
)
