/*
 * Shows judge test case results in a RecyclerView, with each row giving a pass or fail status and
 * a detail panel that can be collapsed. setTestCases replaces the adapter's own list and rebinds
 * every row. onBindViewHolder hands each model to the holder's bind, which styles the row and sets
 * which panel is visible without animating. Tapping a row flips the model's expanded flag, so the
 * state lives on the model and survives view recycling, then animates the panel that fits the
 * case. Public cases use the input and output details panel, and other cases use the private
 * panel. The text panels scroll inside the row, and a touch listener keeps the list from taking
 * over that gesture.
 */
package com.ralritec.app.ui.judge

import android.graphics.PorterDuff
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.ui.judge.data.TestCaseUiModel
import kotlin.math.max

class TestCaseAdapter : RecyclerView.Adapter<TestCaseAdapter.TestCaseViewHolder>() {
    private val testCases = mutableListOf<TestCaseUiModel>()
    /**
     * Returns false so the TextView still handles the event with its own scrolling; only texts
     * with more than three lines stop the parent from intercepting.
     */
    private val scrollTouchListener = View.OnTouchListener { v, event ->
        if (v is TextView && v.lineCount > 3) {
            // Prevent parent from intercepting touch events, so the text view can scroll.
            v.parent.requestDisallowInterceptTouchEvent(true)
        }
        false
    }

    /**
     * Sealed base so onBindViewHolder can call bind on any holder; TestCaseItemViewHolder is the
     * only subclass here.
     */
    sealed class TestCaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(testCase: TestCaseUiModel)
    }

    inner class TestCaseItemViewHolder(itemView: View) : TestCaseViewHolder(itemView) {
        private val statusIcon: ImageView = itemView.findViewById(R.id.test_case_status_icon)
        private val titleView: TextView = itemView.findViewById(R.id.test_case_title)
        private val expandIcon: ImageView = itemView.findViewById(R.id.test_case_expand_icon)
        private val detailsContainer: View = itemView.findViewById(R.id.details_container)
        private val privateContainer: View = itemView.findViewById(R.id.private_container)
        private val privateLockIcon: ImageView = itemView.findViewById(R.id.test_case_private_lock_icon)
        private val inputView: TextView = itemView.findViewById(R.id.test_case_input)
        private val yourOutputView: TextView = itemView.findViewById(R.id.test_case_your_output)
        private val expectedOutputView: TextView = itemView.findViewById(R.id.test_case_expected_output)

        /**
         * Set in bind; updateDetailsVisibility reads it to choose a panel, so it must not run
         * before the first bind.
         */
        private lateinit var model: TestCaseUiModel

        /**
         * Icon tints and scrolling setup are done once per holder, not on every bind.
         */
        init {
            privateLockIcon.setColorFilter(
                ColorUtils.resolveThemeColor(privateLockIcon.context, R.attr.colorPrimaryAlternative),
                PorterDuff.Mode.SRC_IN
            )
            expandIcon.setColorFilter(
                ColorUtils.resolveThemeColor(expandIcon.context, R.attr.colorPrimaryAlternative),
                PorterDuff.Mode.SRC_IN
            )

            // Make the input and output texts scrollable
            inputView.movementMethod = ScrollingMovementMethod()
            yourOutputView.movementMethod = ScrollingMovementMethod()
            expectedOutputView.movementMethod = ScrollingMovementMethod()

            inputView.setOnTouchListener(scrollTouchListener)
            yourOutputView.setOnTouchListener(scrollTouchListener)
            expectedOutputView.setOnTouchListener(scrollTouchListener)
        }

        /**
         * A rotation of 0 means expanded and -180 means collapsed, the same mapping bind uses when
         * it restores the icon.
         */
        private fun toggleExpanded(model: TestCaseUiModel) {
            model.expanded = !model.expanded
            expandIcon.animate().rotation(if (model.expanded) 0f else -180f)
            updateDetailsVisibility(model.expanded, true)
        }

        /**
         * Shrinks from the view's current measured height to zero over 300 ms; CollapseAnimation
         * then hides the view.
         */
        private fun collapseView(view: View) {
            val initialHeight = view.measuredHeight
            val animation = CollapseAnimation(view, initialHeight)
            animation.duration = 300
            view.startAnimation(animation)
        }

        private fun expandView(view: View) {
            // Measures the view first to get the height that the expand animation grows to.
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val targetHeight = view.measuredHeight

            // Starts at 1 pixel instead of its full height, so the view grows from almost nothing
            // once it is made visible.
            view.layoutParams.height = 1
            view.visibility = View.VISIBLE
            view.requestLayout()

            val animation = ExpandAnimation(view, targetHeight)
            animation.duration = 300
            view.startAnimation(animation)
        }

        private inner class ExpandAnimation(
            private val view: View,
            private val height: Int
        ) : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // At the end the height goes back to WRAP_CONTENT so later content changes can
                // resize the view. For a target of 200 at 0.5 the height is 100, and at 0.001 it
                // would be 0 but is clamped to 1.
                view.layoutParams.height = if (interpolatedTime == 1f) {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    max(1, (height * interpolatedTime).toInt())
                }
                view.requestLayout()
            }
        }

        private inner class CollapseAnimation(
            private val view: View,
            private val height: Int
        ) : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Hiding the view and resetting to WRAP_CONTENT at the end lets a later expand or
                // bind start from normal layout params. For a height of 200 at 0.25 the view is
                // 200 - 50 = 150.
                if (interpolatedTime == 1f) {
                    view.visibility = View.GONE
                    view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    view.layoutParams.height = height - (height * interpolatedTime).toInt()
                    view.requestLayout()
                }
            }
        }

        /**
         * When animating, the panel that does not match isPublic is hidden first, then the
         * matching one expands or collapses. Without animation both are set directly, and at most
         * one ends up visible.
         */
        private fun updateDetailsVisibility(expanded: Boolean, animate: Boolean) {
            if (animate) {
                if (model.testCase.isPublic) {
                    privateContainer.visibility = View.GONE
                } else {
                    detailsContainer.visibility = View.GONE
                }
                if (expanded) {
                    expandView(if (model.testCase.isPublic) detailsContainer else privateContainer)
                } else {
                    collapseView(if (model.testCase.isPublic) detailsContainer else privateContainer)
                }
            } else {
                detailsContainer.visibility = if (expanded && model.testCase.isPublic) View.VISIBLE else View.GONE
                privateContainer.visibility = if (expanded && !model.testCase.isPublic) View.VISIBLE else View.GONE
            }
        }

        override fun bind(testCase: TestCaseUiModel) {
            this.model = testCase
            // Without a title, the row shows the 1-based number in a formatted string.
            titleView.text = testCase.testCase.title ?: itemView.context.getString(R.string.judge_test_case, testCase.number)

            val textColor = if (testCase.testCase.isCorrect) {
                ContextCompat.getColor(itemView.context, R.color.correct_text)
            } else {
                ContextCompat.getColor(itemView.context, R.color.wrong_text)
            }
            titleView.setTextColor(textColor)
            if (testCase.testCase.isCorrect) {
                statusIcon.setImageResource(R.drawable.ic_check_black_24dp)
            } else {
                statusIcon.setImageResource(R.drawable.ic_close_black_24dp)
            }
            statusIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

            // Set again on every bind so a recycled row toggles the model it currently shows.
            itemView.setOnClickListener { toggleExpanded(testCase) }
            expandIcon.rotation = if (testCase.expanded) 0f else -180f

            // Only public cases fill the texts, because private cases never show detailsContainer.
            if (testCase.testCase.isPublic) {
                inputView.text = testCase.testCase.input
                // With no actual output the compile error is shown; if both are null or blank, a
                // placeholder message is shown instead.
                val actualOutput = testCase.testCase.actualOutput ?: testCase.compileError
                if (actualOutput.isNullOrBlank()) {
                    yourOutputView.setText(R.string.code_editor_no_output)
                } else {
                    yourOutputView.text = actualOutput
                }
                expectedOutputView.text = testCase.testCase.output
                // Resets the scroll position so a recycled row does not keep the previous case's
                // offset.
                inputView.scrollY = 0
                expectedOutputView.scrollY = 0
                yourOutputView.scrollY = 0
            }
            // Binding never animates; it only restores the stored expanded state.
            updateDetailsVisibility(testCase.expanded, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TestCaseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_judge_test_case, parent, false)
        return TestCaseItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: TestCaseViewHolder, position: Int) {
        holder.bind(testCases[position])
    }

    override fun getItemCount() = testCases.size
    /**
     * There is one row type, so the value is always 1.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not affect it; every row is then rebound.
     */
    fun setTestCases(testCases: List<TestCaseUiModel>) {
        this.testCases.clear()
        this.testCases.addAll(testCases)
        notifyDataSetChanged()
    }
}
