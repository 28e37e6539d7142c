/*
 * Describes a plan by id, length in days and price text.
 */
package com.dortedor.app.model

data class MembershipPlan(
    val id: String = "",
    val days: Int = 0,
    val price: String = "",
    val currency: String = "INR",
    val type: String = "premium"
)
