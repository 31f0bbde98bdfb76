/*
 * Mutable data class pairing a task id with an allowPro flag.
 */
package com.ralritec.app.ui.judge.data

data class ModuleProblem(
    var taskId: Int,
    var allowPro: Boolean
)
