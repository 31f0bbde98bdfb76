/*
 * Feeds a paged list of judge problems into a RecyclerView and appends one footer row whose look
 * follows an integer load state. Problem rows come from PagedListAdapter and are diffed by id,
 * while the footer sits at index super.getItemCount() and exists only while the state is non-zero.
 * setLoadState sends the insert, remove or change notice that keeps the footer in step with
 * getItemCount. Row clicks and footer button clicks reach the JudgeListener given to setListener,
 * and markLanguageSolved edits a loaded problem in place and then redraws its row.
 */
package com.ralritec.app.ui.judge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.ui.judge.data.Problem

class JudgeProblemAdapter : PagedListAdapter<Problem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    private var listener: JudgeListener? = null
    /**
     * 0 means no footer; 1, 2 and 3 pick the footer layouts in LoadMoreViewHolder.updateState.
     */
    private var loadState = 0
    /**
     * One pool is shared by the nested language lists of every problem row, so their views can be
     * reused across rows; views of type 0 are capped at 10 cached entries.
     */
    private val sharedPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(PROBLEM_VIEW_TYPE, 10)
    }
    /**
     * Reads the listener only when the footer button is clicked, so a listener set after the
     * footer was created is still reached.
     */
    private val loadMoreCallback = object : LoadMoreCallback {
        override fun onLoadMore() {
            dispatchLoadMore()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == LOAD_MORE_VIEW_TYPE) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_feed_load_more, parent, false)
            LoadMoreViewHolder(itemView, loadMoreCallback)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_judge, parent, false)
            // The listener is captured here, so rows created before setListener keep whatever
            // listener (possibly null) was set at that time.
            ProblemViewHolder(itemView, listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadMoreViewHolder) {
            holder.updateState(loadState)
        } else if (holder is ProblemViewHolder) {
            // PagedListAdapter.getItem also tells the paged list which position is being shown,
            // which can start loading nearby pages.
            val problem = getItem(position)
            holder.bind(problem!!)
        }
    }

    fun markLanguageSolved(problemId: Int, language: String) {
        // Scans only the real problem rows, not the footer, and stops at the first row whose id
        // matches, whether or not it changes anything.
        for (position in 0 until super.getItemCount()) {
            val problem = getItem(position)!!
            if (problem.id != problemId) {
                continue
            }
            // The checks run in order, so the language is removed from languages only when both
            // lists exist and it is not yet solved; if remove finds nothing, the row is left
            // untouched.
            if (problem.languages != null && problem.solvedLanguages != null
                && !problem.solvedLanguages!!.contains(language)
                && problem.languages!!.remove(language)
            ) {
                // Moves the solved language to the front; for example, languages [py, kt, js] with
                // kt solved become [kt, py, js].
                problem.languages!!.add(0, language)
                problem.solvedLanguages!!.add(language)
                // The problem object is changed in place, so the differ cannot see the change and
                // the row must be redrawn explicitly.
                notifyItemChanged(position)
            }
            return
        }
    }

    fun setListener(listener: JudgeListener) {
        this.listener = listener
    }

    fun setLoadState(state: Int) {
        // With 20 loaded problems, going from 0 to 1 inserts position 20, from 1 to 3 changes
        // position 20, and from 3 back to 0 removes it.
        val previousState = loadState
        if (state == previousState) {
            return
        }
        loadState = state
        if (loadState == 0) {
            notifyItemRemoved(super.getItemCount())
        } else if (previousState == 0) {
            notifyItemInserted(super.getItemCount())
        } else {
            notifyItemChanged(super.getItemCount())
        }
    }

    // A footer row is appended whenever the load state is not idle.
    override fun getItemCount(): Int {
        return super.getItemCount() + if (loadState == 0) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        // The position just past the last problem can only be requested while the footer exists,
        // because getItemCount adds it only then.
        return if (position == super.getItemCount()) LOAD_MORE_VIEW_TYPE else PROBLEM_VIEW_TYPE
    }

    private fun dispatchLoadMore() {
        listener?.onLoadMore()
    }

    inner class ProblemViewHolder(
        itemView: View,
        private val listener: JudgeListener?
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val nameView: TextView = itemView.findViewById(R.id.name_text_view)
        private val levelView: TextView = itemView.findViewById(R.id.level_text_view)
        private val proView: TextView = itemView.findViewById(R.id.pro_text_view)
        private val languagesView: RecyclerView = itemView.findViewById(R.id.language_badges_container)
        private val rewardView: TextView = itemView.findViewById(R.id.reward_xp)
        private val languagesAdapter = LanguageAdapter()
        private lateinit var item: Problem

        init {
            itemView.setOnClickListener(this)
            languagesView.adapter = languagesAdapter
            languagesView.setRecycledViewPool(sharedPool)
            languagesView.layoutManager =
                LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false).apply {
                    initialPrefetchItemCount = 6
                }
            // Runs once per holder, so the same selected position applies to every problem that is
            // later bound to it.
            languagesAdapter.setSelectedPosition(5)
        }

        fun bind(problem: Problem) {
            item = problem
            nameView.text = problem.title
            levelView.text = DifficultyFormatter.localizeFilterName(levelView.context, problem.difficulty)
            languagesAdapter.setProblem(problem)
            nameView.maxLines = 2
            proView.visibility = if (problem.isPro) View.VISIBLE else View.GONE
            val solvedLanguages = problem.solvedLanguages
            // The reward line shows only when solvedLanguages exists and is empty; a null list or
            // any solved language hides it.
            rewardView.visibility = if (solvedLanguages != null && solvedLanguages.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            rewardView.text = rewardView.context.getString(R.string.judge_reward_xp, problem.rewardXp)
        }

        override fun onClick(view: View) {
            listener?.onProblemClicked(item)
        }
    }

    private class LoadMoreViewHolder(
        itemView: View,
        private val callback: LoadMoreCallback
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val loadText: TextView = itemView.findViewById<View>(R.id.load_text) as TextView
        private val loadButton: Button = itemView.findViewById<View>(R.id.load_button) as Button
        private val loadCircle: ProgressBar = itemView.findViewById<View>(R.id.load_circle) as ProgressBar

        init {
            loadButton.setOnClickListener(this)
        }

        fun updateState(state: Int) {
            // A state other than 1, 2 or 3 leaves the three child views as they were, and state 0
            // hides the whole footer instead.
            when (state) {
                1 -> {
                    loadText.visibility = View.GONE
                    loadButton.visibility = View.GONE
                    loadCircle.visibility = View.VISIBLE
                }
                2 -> {
                    loadText.visibility = View.GONE
                    loadButton.visibility = View.VISIBLE
                    loadButton.setText(R.string.feed_load_more_button)
                    loadCircle.visibility = View.GONE
                }
                3 -> {
                    loadText.visibility = View.VISIBLE
                    loadButton.visibility = View.VISIBLE
                    loadButton.setText(R.string.action_retry)
                    loadCircle.visibility = View.GONE
                }
            }
            itemView.visibility =
                if (state == 0) View.GONE else View.VISIBLE
        }

        override fun onClick(view: View) {
            if (view.id == R.id.load_button) {
                callback.onLoadMore()
            }
        }
    }

    interface JudgeListener {
        fun onProblemClicked(item: Problem)
        fun onLoadMore()
    }

    private interface LoadMoreCallback {
        fun onLoadMore()
    }

    companion object {
        /**
         * Rows match by id and are equal by equals; returning null as the payload makes a changed
         * row rebind completely.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Problem>() {
            override fun areItemsTheSame(oldItem: Problem, newItem: Problem): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Problem, newItem: Problem): Boolean {
                return oldItem == newItem
            }

            override fun getChangePayload(oldItem: Problem, newItem: Problem): Any? {
                return null
            }
        }
        private const val PROBLEM_VIEW_TYPE = 0
        private const val LOAD_MORE_VIEW_TYPE = -2147483606
    }
}
