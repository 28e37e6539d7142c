package com.dortedor.app.model

/**
 * One card on the Live screen. LiveActivity builds one per playlist channel, with the channel as
 * the single entry of extraLinks. teams (or the flat team1/team2 names) fill the team row, and the
 * banner image falls back to the logo.
 */
data class LiveMatch(
    val id: String = "",
    val eventName: String? = null,
    val title: String? = null,
    val matchName: String? = null,
    val status: String = "",
    val startTime: String? = null,
    val category: String = "",
    val group: String = "",
    val logoUrl: String = "",
    val team1: String? = null,
    val team2: String? = null,
    val teams: List<LiveTeam> = emptyList(),
    val extraLinks: List<LiveMatchSource>? = null,
    val serverCategory: String = "",
    val sourceUrl: String? = null,
    val language: String? = null,
    val image: String? = logoUrl
)
