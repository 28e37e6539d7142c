/*
 * Holds one timed program entry for a channel; poster defaults to empty.
 */
package com.dortedor.app.utils

import java.util.Date

data class EpgProgram(
    val title: String,
    val description: String,
    val start: Date,
    val end: Date,
    val channelId: String,
    val poster: String = ""
)
