package com.dortedor.app.adapter

import com.dortedor.app.model.LiveMatch

/**
 * One row of the Live screen: a playlist's title and the matches parsed from it.
 */
data class ProviderGroup(
    val providerName: String,
    val matches: List<LiveMatch>
)
