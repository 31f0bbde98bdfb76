/*
 * Plain class, not data, so two events compare by identity only.
 */
package com.ralritec.app.ui.judge.data

class ProblemSolvedEvent(
    val problemId: Int,
    val solutionLanguage: String
)
