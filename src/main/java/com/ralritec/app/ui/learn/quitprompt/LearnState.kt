/*
 * Decides whether to show a quit prompt when lessons are closed, using a close counter kept in
 * preferences and the experiment named "quitprompt". checkQuitPrompt takes the threshold and
 * layout from the experiment's first page. If the stored count has reached the threshold, it
 * reports true with that layout and resets the counter. Otherwise it increments the counter and
 * reports false with -1.
 */
package com.ralritec.app.ui.learn.quitprompt

import com.ralritec.app.App

class LearnState {

    private val app = App.getInstance()

    interface QuitPromptListener {
        fun onResult(success: Boolean, layout: Int)
    }

    fun resetLessonsCloseCount() {
        app.preferences?.setInt("LessonsCloseCount", 0)
    }

    fun checkQuitPrompt(listener: QuitPromptListener) {
        val experimentConfig = app.settings.experiments?.data?.find { it.experimentName == "quitprompt" }
        if (experimentConfig != null && experimentConfig.pages.isNotEmpty()) {
            val data = experimentConfig.pages[0].data
            if (data != null) {
                val lessonsCloseCount = getLessonsCloseCount()
                // With data.count 3 and a stored count of 3, the listener gets true and the count
                // goes back to 0. With a count of 2, it becomes 3 and the listener gets false. If
                // preferences is null, the count is null, so the result is false and nothing is
                // stored.
                if (lessonsCloseCount != null && lessonsCloseCount >= data.count) {
                    listener.onResult(true, data.layout)
                    resetLessonsCloseCount()
                } else {
                    incrementLessonsCloseCount()
                    listener.onResult(false, -1)
                }
            } else {
                listener.onResult(false, -1)
            }
        } else {
            listener.onResult(false, -1)
        }
    }

    private fun getLessonsCloseCount(): Int? {
        return app.preferences?.getInt("LessonsCloseCount", 0)
    }

    private fun incrementLessonsCloseCount() {
        val count = getLessonsCloseCount()
        if (count != null) {
            val newCount = count + 1
            app.preferences?.setInt("LessonsCloseCount", newCount)
        }
    }
}
