/*
 * Wraps a list of Problem values as one data object.
 */
package com.ralritec.app.ui.judge.data

data class ProblemItem(
    val problems: List<Problem>
)
