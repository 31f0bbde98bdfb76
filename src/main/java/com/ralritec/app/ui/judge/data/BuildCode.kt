/*
 * Holds a problem id, a language and source code split into a list of strings.
 */
package com.ralritec.app.ui.judge.data

data class BuildCode(
    val problemId: Int,
    val language: String,
    val sourceCode: List<String>
)
