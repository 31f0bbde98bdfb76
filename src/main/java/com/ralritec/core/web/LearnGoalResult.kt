/*
 * Service result holding one integer goal, which defaults to zero.
 */
package com.ralritec.core.web

class LearnGoalResult : ServiceResult() {
    var goal: Int = 0
}
