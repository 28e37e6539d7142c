/*
 * Groups TV channels under a category name, as a serializable value.
 */
package com.dortedor.app.model

import java.io.Serializable

data class TvCategory(
    val name: String = "",
    val channels: List<TvChannel> = emptyList()
) : Serializable
