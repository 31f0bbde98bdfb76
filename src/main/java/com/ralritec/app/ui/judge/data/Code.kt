/*
 * Holds a problem id, a language and source code that may be null.
 */
package com.ralritec.app.ui.judge.data

data class Code(
    val problemId: Int,
    val language: String,
    val code: String?
)
