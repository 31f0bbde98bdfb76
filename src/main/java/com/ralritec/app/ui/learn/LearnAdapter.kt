/*
 * Builds a flat RecyclerView list for a course. setModules expands each module into an optional
 * shortcut row, a module row and, when that module is marked expanded, its lesson rows, and ends
 * the list with a certificate row and an optional "more lessons" row. The adapter and its inner
 * view holders share the items list and the expandedModules map. Tapping a module row flips its
 * flag, and updateModuleLessons splices that module's lesson rows in or out in place. Each holder
 * reads progress from progressManager at bind time and loads icons through Fresco. Expansion flags
 * outlive setModules calls until clearExpandedModules empties them.
 */
package com.ralritec.app.ui.learn

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.theme.ColorUtils
import app.courses.CourseProgressTracker
import app.courses.CourseCacheManager
import com.ralritec.core.models.Lesson
import com.ralritec.core.models.LessonState
import com.ralritec.core.models.Module
import com.ralritec.core.models.ModuleState
import java.util.LinkedList

/**
 * The context is used for string, color and cache-path lookups in the holders; courseId and
 * progressManager are handed to ModuleAdapterBase.
 */
class LearnAdapter(private val context: Context,
                   courseId: Int,
                   progressManager: CourseProgressTracker) : ModuleAdapterBase<LearnAdapter.ItemViewHolder>(courseId, progressManager) {
    /**
     * Positions in this list are adapter positions. setModules replaces it wholesale, and
     * updateModuleLessons edits it in place and sends matching range notifications.
     */
    private var items = LinkedList<ListItem>()
    /**
     * Lesson id to comment count. A lesson missing from the map leaves its comment text as the
     * recycled row last had it.
     */
    private var lessonCommentCounts: Map<Int, Int> = HashMap()
    /**
     * Keyed by Module through its equals/hashCode. A missing key reads as collapsed in setModules,
     * and a click turns a missing key into true.
     */
    private val expandedModules = HashMap<Module?, Boolean>()
    /**
     * Recomputed from zero on every setModules call and read-only outside the adapter.
     */
    var completedCount = 0
        private set

    /**
     * Called from setModules before the module's own row is added, so the walk covers every module
     * row added so far and normally never reaches the break. The check is identity (===), so only
     * that exact instance stops the walk.
     */
    private fun arePrecedingModulesCompleted(module: Module): Boolean {
        for (item in items) {
            if (item.type != TYPE_MODULE) {
                continue
            }

            if (item.module === module) {
                break
            }

            // Стоит ли проверять на статус "Не начат"?
            if (!progressManager.isModuleCompleted(item.module)) {
                return false
            }
        }

        return true
    }

    private fun isLastItem(item: ListItem): Boolean {
        // itemCount is items.size. ListItem does not override equals, so == here compares
        // references.
        return items.isNotEmpty() && items[itemCount - 1] == item
    }

    /**
     * The module row is found by a linear scan. Its lessons are assumed to sit in the
     * module.lessons.size rows right after it. Example: a module row at j=3 with 4 lessons inserts
     * or removes rows 4..7, then rebinds row 3, because its vertical line depends on the expanded
     * flag.
     */
    private fun updateModuleLessons(module: Module, expand: Boolean) {
        // Incremented before the match test, so on a match it equals j+1, the first position after
        // the module row.
        var localItemPositionCollection = 0 // Локальная позиция для поиска уроков модуля, поэтому всега начинаем с 0

        // TODO переделать поиск
        for (j in items.indices) {
            ++localItemPositionCollection
            // Requiring TYPE_MODULE skips a shortcut row that carries the same module.
            if (module == items[j].module && items[j].type == TYPE_MODULE) { // Модуль найден
                // Добавляем или удаляем уроки
                if (expand) {
                    val expandedModuleItems = LinkedList<ListItem>()
                    for (lesson in module.lessons) {
                        expandedModuleItems.add(ListItem(lesson, TYPE_LESSON))
                    }

                    // Lesson rows go directly under the module row, in the module's lesson order.
                    items.addAll(localItemPositionCollection, expandedModuleItems)

                    // Расчитываем абсолютную позицию для вставки
                    notifyItemRangeInserted(localItemPositionCollection, module.lessons.size)
                } else {
                    //                      Безопасность не проверена
                    items.subList(localItemPositionCollection, localItemPositionCollection + module.lessons.size).clear()

                    // The removal above drops the same count of rows that expanding inserted.
                    notifyItemRangeRemoved(localItemPositionCollection, module.lessons.size)
                }

                // Расчитываем абсолютную позицию для обновления
                notifyItemChanged(j)
                // Only the first matching module row is handled.
                break
            }
        }
    }

    /**
     * Worked example: module A is completed, module B is in progress and expanded with lessons
     * completed, in progress and disabled. A adds 1, and B adds nothing for its own row. Its first
     * lesson adds 1 and its second adds 1, then counting stops, so completedCount is 3.
     */
    override fun setModules(modules: List<Module?>) {
        completedCount = 0
        // The old list is kept only to compare sizes for the notification at the end.
        val oldItems = items
        val start = 0

        items = LinkedList()
        var lastInProgress = false

        modules.forEachIndexed { i, item ->
            val module = item!!
            val moduleState = progressManager.getModuleState(module.id)
            val moduleStatus = moduleState?.state

            // Добавляем в список развернутых первый самый доступный модуль
            if (!lastInProgress && moduleStatus == STATE_IN_PROGRESS) {
                // Only the first in-progress module is forced open. Flags set by earlier calls or
                // by clicks stay in the map.
                expandedModules[module] = true
                lastInProgress = true
            }

            // The first module never gets a shortcut. Later ones get one only when they allow it
            // and some earlier module row is not completed. The shortcut row goes just before the
            // module row.
            if (i > 0 && module.isAllowShortcut && !arePrecedingModulesCompleted(module)) {
                // Добавляем соответствующий ярлык для быстрого перехода на любой открытый
                // модуль, даже находящийся в самом конце списка,
                // независимо от состояния предыдущих модулей (см. arePrecedingModulesCompleted)
                val moduleItem = ListItem(module, TYPE_SHORTCUT)
                items.add(moduleItem)

                // Расчитываем абсолютную позицию для обновления
                if (!lastInProgress) {
                    // A shortcut row that comes before the first in-progress module is counted as
                    // well.
                    completedCount++
                }
            }

            if (!lastInProgress) {
                // The first in-progress module's own row is not counted, because lastInProgress
                // was already set for it above.
                completedCount++
            }

            val moduleItem = ListItem(module, TYPE_MODULE)
            items.add(moduleItem)

            // Если модуль НЕ выключен и развернут, тогда добавляем уроки
            if ((moduleStatus == null || moduleStatus != STATE_DISABLED)
                    && expandedModules[module] == true) {
                // Lessons are added for any expanded module that is not disabled, including a
                // completed one. The counting below is separate for each module.
                var lessonLastInProgress = false
                for (lesson in module.lessons) {
                    items.add(ListItem(lesson, TYPE_LESSON))

                    // Считаем открытые уроки до первого урока в процессе
                    if (!lessonLastInProgress) {
                        val lessonState = progressManager.getLessonState(lesson.id)
                        // Disabled lessons are skipped without ending the count. The first
                        // in-progress lesson is counted, and counting ends after it.
                        if (lessonState.state != STATE_DISABLED) {
                            if (progressManager.getLessonState(lesson.id).state == STATE_IN_PROGRESS) {
                                lessonLastInProgress = true
                            }
                            completedCount++
                        }
                    }
                }
            }
        }

        // Если список модулей не пуст, тогда добавляем кнопку сертификата
        val lastModule = if (modules.isNotEmpty()) modules.last() else null
        if (lastModule != null) {
            // The last module only carries the certificate row; the certificate holder never reads
            // it.
            val certificateModuleItem = ListItem(lastModule, TYPE_MODULE_CERTIFICATE)
            items.add(certificateModuleItem)

            // Если список НЕ скрыт, то добавляем кнопку "Все уроки"
            if (isExpanded) {
                // Показываем кнопку
                val moreLessonsModuleItem = ListItem(lastModule, TYPE_MODULE_MORE_LESSONS)
                // isExpanded comes from ModuleAdapterBase. The row goes after the certificate row.
                items.add(moreLessonsModuleItem)
            }
        }

        // TODO добавить анимацию при первом запуске или при делайне
        if (oldItems.size == items.size) {
            // With equal sizes, the rows are rebound in place; any size change resets the whole
            // list.
            notifyItemRangeChanged(start, items.size)
        } else {
            // Also taken on the first call, since items starts empty.
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
        val item = items[position]
        // The holder type matches the row because getItemViewType reads the same items entry.
        viewHolder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView: View
        // The certificate and more-lessons rows reuse the module layout, so their holders extend
        // ModuleViewHolder and inherit its view lookups.
        return when (viewType) {
            TYPE_MODULE -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_module_item, parent, false)
                ModuleViewHolder(itemView)
            }
            TYPE_LESSON -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_lesson_item, parent, false)
                LessonViewHolder(itemView)
            }
            TYPE_SHORTCUT -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_shortcut, parent, false)
                ShortcutViewHolder(itemView)
            }
            TYPE_MODULE_CERTIFICATE -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_module_item, parent, false)
                CertificateViewHolder(itemView)
            }
            TYPE_MODULE_MORE_LESSONS -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_module_item, parent, false)
                MoreLessonsViewHolder(itemView)
            }
            else -> throw IllegalArgumentException("Wrong view type: $viewType")
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun clearExpandedModules() {
        // Nothing is notified here; the change shows on the next setModules, which again opens the
        // first in-progress module.
        expandedModules.clear()
    }

    fun setLessonCommentCounts(lessonCommentCountMap: Map<Int, Int>) {
        // Every row is rebound, though only lesson rows read the counts.
        lessonCommentCounts = lessonCommentCountMap
        notifyDataSetChanged()
    }

    override fun getItemViewType(index: Int): Int {
        return items[index].type
    }

    /**
     * The private primary constructor means exactly one of lesson or module is set, chosen by the
     * public constructor used.
     */
    class ListItem private constructor(val lesson: Lesson?, val module: Module?, val type: Int) {
        constructor(module: Module, type: Int) : this(null, module, type)
        constructor(lesson: Lesson, type: Int) : this(lesson, null, type)
    }

    abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: ListItem)

        /**
         * From API 29, BlendModeColorFilter is used, and older releases take the PorterDuff
         * overload. SRC_IN keeps the drawable's shape and replaces its color.
         */
        fun tintDrawable(drawable: Drawable, color: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_IN)
            } else {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Also the base for the certificate and more-lessons holders. Their init blocks run after this
     * one and replace the click listener set here.
     */
    private open inner class ModuleViewHolder(itemView: View) : ItemViewHolder(itemView) {
        val circleLayout: View = itemView.findViewById(R.id.module_circle_layout)
        val icon: SimpleDraweeView = itemView.findViewById(R.id.module_icon)
        val nameText: TextView = itemView.findViewById(R.id.module_name_text_view)
        val progressBar: ProgressBar = itemView.findViewById(R.id.module_progress)
        val verticalLine: View = itemView.findViewById(R.id.vertical_line)

        private val countText: TextView = itemView.findViewById(R.id.count_text_view)
        /**
         * module and moduleState are set by bind and read later by the click listener.
         */
        private var module: Module? = null
        private var moduleState: ModuleState? = null

        init {
            // A disabled module's tap goes to the listener from ModuleAdapterBase. Any other tap
            // toggles the flag and splices the lesson rows.
            itemView.setOnClickListener {
                if (moduleState != null && moduleState!!.state == STATE_DISABLED) {
                    listener?.onModuleClick(module, moduleState)
                } else {
                    if (expandedModules[module] == null) {
                        expandedModules[module] = true
                    } else {
                        expandedModules[module] = !expandedModules[module]!!
                    }

                    // Relies on bind having set module before any tap.
                    updateModuleLessons(module!!, expandedModules[module] == true)
                }
            }
        }

        override fun bind(item: ListItem) {
            module = item.module
            // If the state lookup yields null, bind returns before assigning, so moduleState and
            // the views keep what this holder last showed.
            moduleState = progressManager.getModuleState(module!!.id) ?: return

            val circleLayoutParams = circleLayout.layoutParams as ConstraintLayout.LayoutParams

            // Если элемент является первым, тогда устанавливаем другой topMargin
            if (item === items[0]) {
                val topMargin = circleLayout.resources.getDimensionPixelSize(
                        if (moduleState!!.state == STATE_COMPLETED)
                            R.dimen.module_first_completed_item_top_margin
                        else R.dimen.module_first_item_top_margin)

                circleLayoutParams.topMargin = topMargin
            } else {
                circleLayoutParams.topMargin = 0
            }

            // There is no else branch, so a state outside 0..2 leaves the background and line as
            // the recycled view had them.
            when (moduleState!!.state) {
                STATE_DISABLED -> {
                    icon.setBackgroundResource(R.drawable.module_disabled)
                    verticalLine.visibility = View.VISIBLE
                }
                STATE_COMPLETED -> {
                    icon.setBackgroundResource(R.drawable.module_normal)
                    // The line under an expanded module is hidden; the lesson rows follow
                    // directly.
                    verticalLine.visibility = if (expandedModules[module] == true) View.GONE else View.VISIBLE

                    if (item === items[0]) {
                        circleLayoutParams.topMargin = circleLayout.resources
                                .getDimensionPixelSize(R.dimen.module_first_completed_item_top_margin)
                    }
                }
                STATE_IN_PROGRESS -> {
                    icon.setBackgroundResource(R.drawable.module_active)
                    verticalLine.visibility = if (expandedModules[module] == true) View.GONE else View.VISIBLE
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // States 0, 1 and 2 give elevations 2, 6 and 10.
                icon.elevation = (2 + moduleState!!.state * 4).toFloat()
            }

            nameText.text = module!!.name
            countText.text = context.getString(R.string.lesson_number_format,
                    moduleState!!.completedItems, moduleState!!.totalItems)

            val progress = 100 * moduleState!!.completedItems
            // Integer percent. Example: 3 of 8 done gives 300 / 8 = 37.
            progressBar.progress = progress / moduleState!!.totalItems
            progressBar.visibility = if (moduleState!!.state == STATE_IN_PROGRESS) View.VISIBLE else View.GONE

            // Fresco tries the requests in order and shows the first image it can get.
            val controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(buildImageRequests())
                    .setOldController(icon.controller)
                    .build()
            icon.controller = controller
        }

        /**
         * Tries the cached local file first and the remote icon URL second. Both depend on whether
         * the module is disabled.
         */
        protected open fun buildImageRequests(): Array<ImageRequest?> {
            val finishedModuleImageUri = "file://" +
                    CourseCacheManager.modulePath(context, this@LearnAdapter.position, module!!.id, moduleState!!.state == STATE_DISABLED)
            return arrayOf(ImageRequest.fromUri(finishedModuleImageUri),
                    ImageRequest.fromUri(App.getInstance().workManager.getModuleIconUrl(this@LearnAdapter.position, module!!.id, moduleState!!.state == STATE_DISABLED)))
        }
    }

    private inner class CertificateViewHolder(itemView: View) : ModuleViewHolder(itemView) {
        /**
         * Does not call super.bind, so module and moduleState stay unset in this holder.
         */
        override fun bind(item: ListItem) {
            val circleLayoutParams = circleLayout.layoutParams as ConstraintLayout.LayoutParams

            circleLayoutParams.topMargin = 0
            // INVISIBLE keeps the line's space; it is hidden only when this row is last in the
            // list.
            verticalLine.visibility = if (isLastItem(item)) View.INVISIBLE else View.VISIBLE

            nameText.setText(R.string.module_certificate)

            val disabledImageUri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.certificate_unlocked).build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(arrayOf(disabledImageUri))
                    .setOldController(icon.controller)
                    .build()
            icon.controller = controller

            // Full progress (100) selects the alternative primary color; anything less selects the
            // tertiary text color.
            val color = if (progressManager.getProgress() == 100)
                R.attr.colorPrimaryAlternative else R.attr.textColorTertiary
            tintDrawable(icon.drawable, ColorUtils.resolveThemeColor(icon.context, color))

            progressBar.progress = progressManager.getProgress()
            // The progress bar is hidden only at full progress.
            progressBar.visibility = if (progressManager.getProgress() < 100) View.VISIBLE else View.GONE
        }

        init {
            itemView.setOnClickListener { listener?.onCertificateClick() }
        }
    }

    /**
     * Binds no views; it only records the module passed to the shortcut listener.
     */
    private inner class ShortcutViewHolder(itemView: View) : ItemViewHolder(itemView) {
        private var module: Module? = null

        init {
            itemView.findViewById<View>(R.id.shortcut_button).setOnClickListener { listener?.onShortcutClick(module) }
        }

        override fun bind(item: ListItem) {
            module = item.module
        }
    }

    /**
     * Shows one lesson's state, name and comment count.
     */
    private inner class LessonViewHolder(itemView: View) : ItemViewHolder(itemView) {
        private var lesson: Lesson? = null
        private var lessonState: LessonState? = null
        private val nameText: TextView = itemView.findViewById(R.id.lesson_name_text_view)
        private val circleIcon: View = itemView.findViewById(R.id.circle_icon)
        private val commentsText: TextView = itemView.findViewById(R.id.lesson_comments_text_view)
        private val statusIcon: ImageView = itemView.findViewById(R.id.status_icon)

        init {
            itemView.setOnClickListener { listener?.onLessonClick(lesson, lessonState) }
        }

        override fun bind(item: ListItem) {
            lesson = item.lesson
            lessonState = progressManager.getLessonState(lesson!!.id)
            // With no state, the row keeps the views it was last bound with.
            if (lessonState == null) return

            when (lessonState!!.state) {
                STATE_DISABLED -> {
                    circleIcon.setBackgroundResource(R.drawable.ic_lesson_disabled)
                    commentsText.setTextColor(ColorUtils.resolveThemeColor(context, R.attr.textColorTertiary))

                    statusIcon.setImageResource(R.drawable.ic_lock_lesson)
                    statusIcon.visibility = View.VISIBLE
                }
                STATE_COMPLETED -> {
                    circleIcon.setBackgroundResource(R.drawable.ic_lesson_complete)
                    commentsText.setTextColor(ContextCompat.getColor(context, R.color.app_accent_color))

                    statusIcon.setImageResource(R.drawable.ic_check_green)
                    statusIcon.visibility = View.VISIBLE
                }
                STATE_IN_PROGRESS -> {
                    circleIcon.setBackgroundResource(R.drawable.ic_lesson_active)
                    // Only the in-progress background is tinted, with the theme's alternative
                    // primary color.
                    val background = circleIcon.background
                    val colorPrimary = ColorUtils.resolveThemeColor(circleIcon.context, R.attr.colorPrimaryAlternative)
                    tintDrawable(background, colorPrimary)
                    commentsText.setTextColor(ContextCompat.getColor(context, R.color.lesson_comment_count_color))

                    statusIcon.visibility = View.GONE
                }
            }

            nameText.text = lesson!!.name

            // Расчитываем количество комментариев
            val commentCount = lessonCommentCounts[lesson!!.id]
            // With no count for this lesson, the comment text is left unchanged.
            if (commentCount != null) {
                // Устанавливаем колличество комментариев
                // TODO проверить текст
                commentsText.text = context.resources.getQuantityString(R.plurals.comment_count_text, commentCount, commentCount)
            }

            // Проверка для старых версий Android
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Same scale as modules: 2, 6 or 10 for states 0, 1 and 2.
                circleIcon.elevation = (2 + lessonState!!.state * 4).toFloat()
            }
        }
    }

    private inner class MoreLessonsViewHolder(itemView: View) : ModuleViewHolder(itemView) {
        /**
         * Asks for the icon for header first and falls back to the icon for null.
         */
        override fun buildImageRequests(): Array<ImageRequest?> {
            return arrayOf(ImageRequest.fromUri(App.getInstance().workManager.getIconUrl(header)),
                    ImageRequest.fromUri(App.getInstance().workManager.getIconUrl(null)))
        }

        override fun bind(item: ListItem) {
            val circleLayoutParams = circleLayout.layoutParams as ConstraintLayout.LayoutParams

            circleLayoutParams.topMargin = 0
            // This row never draws a connecting line below it.
            verticalLine.visibility = View.INVISIBLE

            icon.setBackgroundResource(R.drawable.module_normal)
            nameText.setText(R.string.module_more_lessons)

            progressBar.visibility = View.GONE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Fixed at 6, the same value a completed module gets.
                icon.elevation = 6f
            }

            val controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(buildImageRequests())
                    .setOldController(icon.controller)
                    .build()
            icon.controller = controller
        }

        init {
            itemView.setOnClickListener { listener?.onMoreLessonsClick() }
        }
    }

    /**
     * The TYPE_ values are view-type ids stored in ListItem.type. The STATE_ values are compared
     * with the state fields of module and lesson states, and used numerically in the elevation
     * formula.
     */
    companion object {
        const val TYPE_MODULE = 1
        const val TYPE_LESSON = 2
        const val TYPE_SHORTCUT = 3
        private const val TYPE_MODULE_CERTIFICATE = 4
        private const val TYPE_MODULE_MORE_LESSONS = 5

        private const val STATE_DISABLED = 0
        private const val STATE_COMPLETED = 1
        private const val STATE_IN_PROGRESS = 2
    }
}
