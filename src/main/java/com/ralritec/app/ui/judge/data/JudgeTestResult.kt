/*
 * Holds a judge service result: earned XP, a status code, an optional compile error and the result
 * of each test case. toListOfTestCaseUiModel turns the test cases into UI models for the adapter.
 * It numbers them in list order, gives each one the same compile error and starts them all
 * collapsed. testValue builds a sample result with six cases whose correctness and visibility are
 * chosen at random.
 */
package com.ralritec.app.ui.judge.data

import com.ralritec.core.web.ServiceResult
import java.util.Random

class JudgeTestResult: ServiceResult() {
    /**
     * Can be read from outside but only changed inside this class; it starts at 0.
     */
    var earnedXp = 0
        private set
    private var testCases: MutableList<TestCase> = mutableListOf()
    /**
     * Defaults to STATUS_CODE_NONE; the companion defines the other known values.
     */
    var statusCode: String = STATUS_CODE_NONE
    private var compileError: String? = null

    /**
     * Numbering starts at 1, so three test cases become 1, 2 and 3.
     */
    fun toListOfTestCaseUiModel(): List<TestCaseUiModel> {
        var ix = 1
        return testCases.map { testCase: TestCase ->
            TestCaseUiModel(
                testCase = testCase,
                number = ix++,
                compileError = compileError,
                expanded = false
            )
        }
    }

    /**
     * title may be null, and the adapter then falls back to a numbered title; actualOutput may be
     * null, and the adapter then shows the compile error.
     */
    data class TestCase(
        val isCorrect: Boolean,
        val isPublic: Boolean,
        val title: String?,
        val input: String,
        val actualOutput: String?,
        val output: String
    )

    companion object {
        fun testValue(): JudgeTestResult {
            val result = JudgeTestResult()
            result.testCases = ArrayList()

            // Random nextInt can be negative, but any even value, such as -4, gives a remainder of
            // 0 and any odd value gives 1 or -1, so each flag is true roughly half the time. A
            // correct case gets expected output 15, matching the actual output; otherwise it gets
            // 123456.
            var isCorrect = Random().nextInt() % 2 == 0
            var isPublic = Random().nextInt() % 2 == 0
            result.testCases.add(
                TestCase(
                    isCorrect, isPublic, "Test case 0", "0", "15",
                    if (isCorrect) "15" else "123456"
                )
            )

            isCorrect = Random().nextInt() % 2 == 0
            isPublic = Random().nextInt() % 2 == 0
            result.testCases.add(
                TestCase(
                    isCorrect, isPublic, "Test case 1", "1", "15",
                    if (isCorrect) "15" else "123456"
                )
            )

            isCorrect = Random().nextInt() % 2 == 0
            isPublic = Random().nextInt() % 2 == 0
            result.testCases.add(
                TestCase(
                    isCorrect, isPublic, "Test case 2", "2", "15",
                    if (isCorrect) "15" else "123456"
                )
            )

            isCorrect = Random().nextInt() % 2 == 0
            isPublic = Random().nextInt() % 2 == 0
            result.testCases.add(
                TestCase(
                    isCorrect, isPublic, "Test case 3", "3", "15",
                    if (isCorrect) "15" else "123456"
                )
            )

            isCorrect = Random().nextInt() % 2 == 0
            isPublic = Random().nextInt() % 2 == 0
            result.testCases.add(
                TestCase(
                    isCorrect, isPublic, "Test case 4", "4", "15",
                    if (isCorrect) "15" else "123456"
                )
            )

            isCorrect = Random().nextInt() % 2 == 0
            isPublic = Random().nextInt() % 2 == 0
            result.testCases.add(
                TestCase(
                    isCorrect, isPublic, "Test case 5", "5", "15",
                    if (isCorrect) "15" else "123456"
                )
            )
            
            return result
        }

        /**
         * String values that statusCode can hold; None is the default.
         */
        const val STATUS_CODE_NONE = "None"
        const val STATUS_CODE_TIME_LIMIT_ERROR = "TimeLimitError"
        const val STATUS_CODE_MEMORY_LIMIT_ERROR = "MemoryLimitError"
    }
}
