/*
 * Pairs a test case with its number; mutable expanded changes equality.
 */
package com.ralritec.app.ui.judge.data

data class TestCaseUiModel(
    val testCase: JudgeTestResult.TestCase,
    val number: Int,
    val compileError: String?,
    var expanded: Boolean
)
