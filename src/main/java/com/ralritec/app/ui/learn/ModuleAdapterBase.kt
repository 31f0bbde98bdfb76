/*
 * Base for RecyclerView adapters that show course modules. Subclasses receive the module list
 * through setModules and report clicks through the optional ModuleAdapterListener. Position,
 * header and isExpanded are settable state shared with callers.
 */
package com.ralritec.app.ui.learn

import androidx.recyclerview.widget.RecyclerView
import app.courses.CourseProgressTracker
import com.ralritec.core.models.Lesson
import com.ralritec.core.models.LessonState
import com.ralritec.core.models.Module
import com.ralritec.core.models.ModuleState

abstract class ModuleAdapterBase<VH : RecyclerView.ViewHolder>(
    var position: Int,
    var progressManager: CourseProgressTracker
) : RecyclerView.Adapter<VH?>() {
    interface ModuleAdapterListener {
        fun onShortcutClick(module: Module?)
        fun onCertificateClick()
        fun onModuleClick(module: Module?, moduleState: ModuleState?)
        fun onMoreLessonsClick()
        fun onLessonClick(lesson: Lesson?, lessonState: LessonState?)
    }

    var isExpanded: Boolean = false
    var header: String? = null
    var listener: ModuleAdapterListener? = null
    abstract fun setModules(data: List<Module?>)
    /**
     * Returns -1 unless a subclass overrides it with a span size for the given position.
     */
    open fun getSpanSize(position: Int): Int {
        return -1
    }
}
