/*
 * Immutable problem record; id defaults to 0, and icon, color and both language lists may be null.
 */
package com.ralritec.app.ui.judge.data

import com.ralritec.core.models.User

data class Problem(
    val id: Int = 0,
    val title: String,
    val description: String,
    val difficulty: String,
    val iconUrl: String?,
    val color: String?,
    val languages: MutableList<String>?,
    val solvedLanguages: MutableList<String>?,
    val isPro: Boolean,
    val author: User,
    val rewardXp: Int
)
