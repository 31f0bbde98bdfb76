/*
 * Shows a problem's languages as icons in a RecyclerView, with a badge on each solved language.
 * Whether a click listener is set decides both the layout (plain or selectable) and whether
 * holders react to clicks. selectedPosition works as a cut-off: only the items before it are
 * shown, followed by a "more" cell at that position. selectLanguage edits the Problem's own lists
 * in place, moving a language to the front and marking it solved.
 */
package com.ralritec.app.ui.judge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.judge.data.Problem

class LanguageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var problem: Problem? = null
    private var languageClickListener: ((String) -> Unit)? = null
    /**
     * -1 means no cut-off, so every language is shown.
     */
    private var selectedPosition = -1

    fun selectLanguage(language: String) {
        // Returns with no change if there is no problem or no solved list, or if the language is
        // already solved.
        if (problem == null || problem!!.solvedLanguages == null || problem!!.solvedLanguages!!.contains(language)) {
            return
        }

        // remove also checks membership: a language not in the list leaves both lists untouched.
        if (problem!!.languages == null || !problem!!.languages!!.remove(language)) {
            return
        }

        // For example, languages [a, b, c] with c selected become [c, a, b], and c is added to
        // solvedLanguages.
        problem!!.languages!!.add(0, language)
        problem!!.solvedLanguages!!.add(language)
        notifyDataSetChanged()
    }

    fun setLanguageClickListener(listener: (String) -> Unit) {
        languageClickListener = listener
    }

    /**
     * No notify call is made here, so the new cut-off shows only on the next full rebind, such as
     * the one setProblem triggers.
     */
    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    /**
     * A null argument is ignored and the previous problem stays shown.
     */
    fun setProblem(problem: Problem?) {
        if (problem == null) {
            return
        }

        this.problem = problem
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_judge_language_icon, parent, false)
                return LanguageViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_judge_language_icon_selectable, parent, false)
                return LanguageViewHolder(view)
            }
            3 ->
                return MoreViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_judge_more, parent, false))
            else -> {
                var layout = R.layout.item_judge_language_icon
                if (languageClickListener != null) {
                    layout = R.layout.item_judge_language_icon_selectable
                }
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                return LanguageViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // MoreViewHolder has nothing to bind. Language positions index directly into
        // problem.languages.
        if (holder is LanguageViewHolder) {
            val languages = problem!!.languages
            if (languages != null) {
                val language = languages[position]
                val solved = problem!!.solvedLanguages?.contains(language) ?: false
                holder.bind(language, solved)
            }
        }
    }

    override fun getItemCount(): Int {
        if (problem?.languages != null) {
            // When a cut-off position is set, only the items before it plus the "more" item are shown
            return if (selectedPosition > 0 && selectedPosition < problem?.languages?.size ?: 0) {
                selectedPosition + 1
            } else {
                problem!!.languages!!.size
            }
        }
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        if (position == selectedPosition) {
            return 3
        }

        return if (languageClickListener != null) {
            2
        } else {
            1
        }
    }

    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
        private var language: String? = null
        private val iconView: SimpleDraweeView = itemView.findViewById(R.id.icon_view)
        private val badgeView: View = itemView.findViewById(R.id.icon_badge)

        /**
         * The listener is checked only when a holder is created, so a listener set later does not
         * reach holders that already exist.
         */
        init {
            if (languageClickListener != null) {
                itemView.setOnClickListener(this)
            }
        }

        fun bind(language: String?, selected: Boolean) {
            this.language = language
            if (language != null) {
                iconView.setImageURI(App.getInstance().workManager.getLanguageIconUrl(language))
            }

            // The badge follows the second argument, which onBindViewHolder passes as the
            // language's solved state.
            badgeView.visibility = if (selected) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View) {
            // Ignores clicks before the holder has been bound to a language.
            if (language == null) {
                return
            }

            if (languageClickListener != null) {
                languageClickListener!!(language!!)
            }
        }
    }

    internal class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
