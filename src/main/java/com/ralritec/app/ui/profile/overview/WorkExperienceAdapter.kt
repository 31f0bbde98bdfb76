/*
 * Shows WorkExperience entries in a RecyclerView, with the layout set by an OverviewMode fixed at
 * construction. The adapter passes that mode to each ViewHolder. The holder's init decides once
 * which views are shown, and bind fills in text, the company image and click handlers for each
 * item. ListAdapter diffs items by id and by equality, and getItemId uses the same id for stable
 * ids. In the full modes the adapter tells each holder whether it is the final row, so the divider
 * can be hidden there.
 */
package com.ralritec.app.ui.profile.overview

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import app.bundle.DateUtils
import app.bundle.StringUtils
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.theme.CountryFlags
import com.ralritec.core.models.profile.WorkExperience
import java.util.Date

class WorkExperienceAdapter(
    private val mode: OverviewMode = OverviewMode.MODE_LIGHT,
    private val onItemClick: ((WorkExperience) -> Unit)? = null,
    private val onEditClick: ((WorkExperience) -> Unit)? = null
) : ListAdapter<WorkExperience, WorkExperienceAdapter.WorkExperienceViewHolder>(DIFF_CALLBACK) {

    init {
        // Stable ids depend on getItemId returning a distinct value for each item, and here that
        // value is WorkExperience.id.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkExperienceViewHolder =
        WorkExperienceViewHolder.create(parent, mode)

    override fun onBindViewHolder(holder: WorkExperienceViewHolder, position: Int) {
        val workExperience = getItem(position)
        holder.bind(workExperience, onItemClick, onEditClick)

        // Only the full modes show the divider, so only they need the last-row toggle. Both
        // branches of setLastItem set visibility, so a recycled holder that used to be last gets
        // its divider back when it is bound elsewhere.
        if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) {
            holder.setLastItem(position == itemCount - 1)
        }
    }

    override fun getItemId(position: Int): Long = getItem(position).id.toLong()

    /**
     * The mode never changes during a holder's life, so visibility and styling are set once in
     * init rather than on every bind.
     */
    class WorkExperienceViewHolder(
        itemView: View,
        private val mode: OverviewMode
    ) : RecyclerView.ViewHolder(itemView) {

        private val companyIcon: SimpleDraweeView = itemView.findViewById(R.id.company_icon)
        private val companyName: TextView = itemView.findViewById(R.id.company_name)
        private val positionText: TextView = itemView.findViewById(R.id.work_position)
        private val datesText: TextView = itemView.findViewById(R.id.dates_textView)
        private val locationText: TextView = itemView.findViewById(R.id.location_textView)
        private val divider: View = itemView.findViewById(R.id.divider)
        private val editButton: ImageButton = itemView.findViewById(R.id.edit_button)

        init {
            // In MODE_LIGHT the location, edit button and divider are hidden. MODE_FULL shows the
            // location and the divider. MODE_FULL_EDIT also shows the edit button.
            locationText.visibility =
                if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT)
                    View.VISIBLE else View.GONE

            editButton.visibility =
                if (mode == OverviewMode.MODE_FULL_EDIT) View.VISIBLE else View.GONE

            divider.visibility =
                if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT)
                    View.VISIBLE else View.GONE

            // The light layout caps company and position at two lines each. The other modes raise
            // the card with elevation instead, a property that exists only from API 21.
            if (mode == OverviewMode.MODE_LIGHT) {
                companyName.maxLines = 2
                positionText.maxLines = 2
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.elevation = itemView.context.resources
                    .getDimension(R.dimen.overview_standard_card_elevation)
            }

            ColorUtils.setPlaceholderTint(companyIcon, R.drawable.ic_company)
        }

        fun bind(
            workExperience: WorkExperience,
            onItemClick: ((WorkExperience) -> Unit)?,
            onEditClick: ((WorkExperience) -> Unit)?
        ) {
            // Listeners are set again on every bind, so a recycled holder reports its current
            // item. A null callback makes that click do nothing.
            itemView.setOnClickListener { onItemClick?.invoke(workExperience) }
            editButton.setOnClickListener { onEditClick?.invoke(workExperience) }

            companyIcon.setImageURI(workExperience.company.imageUrl)
            companyName.text = workExperience.company.name
            positionText.text = workExperience.position
            datesText.text = formatDateRange(workExperience.startDate, workExperience.endDate)

            if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) {
                // When the city is empty, only the country name is shown. Otherwise both appear;
                // for example, city "Lyon" with country name "France" gives "Lyon, France".
                locationText.text = if (StringUtils.isEmpty(workExperience.city)) {
                    CountryFlags.getCountryName(locationText.context, workExperience.countryCode)
                } else {
                    String.format(
                        "%s, %s",
                        workExperience.city,
                        CountryFlags.getCountryName(locationText.context, workExperience.countryCode)
                    )
                }
            }
        }

        // Builds "<start> - <end> • <elapsed>". A null finish date prints the present string as
        // the end, and the elapsed time is then measured up to now.
        private fun formatDateRange(startDate: Date?, finishDate: Date?): String {
            val from = DateUtils.formatMonthYear(itemView.context, startDate)
            val to = if (finishDate == null) {
                itemView.context.getString(R.string.present)
            } else {
                DateUtils.formatMonthYear(itemView.context, finishDate)
            }
            // An ongoing job uses the current time as its end, so the elapsed duration keeps
            // growing between binds.
            val endDate = finishDate ?: Date()
            val elapsed = DateUtils.formatElapsedYearsMonths(startDate, endDate, itemView.context)
            return "$from - $to \u2022 $elapsed"
        }

        // The divider is hidden below the last item
        fun setLastItem(isLast: Boolean) {
            divider.visibility = if (!isLast) View.VISIBLE else View.GONE
        }

        companion object {
            fun create(parent: ViewGroup, mode: OverviewMode): WorkExperienceViewHolder {
                // The view is not attached here because RecyclerView attaches item views itself.
                // Parent is passed only so the layout params resolve.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_work_experience, parent, false)
                return WorkExperienceViewHolder(view, mode)
            }
        }
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<WorkExperience>() {
            // Matching by id lets an edited entry animate as a change rather than as a removal
            // plus an insertion. areContentsTheSame then uses equals to decide whether it needs
            // rebinding.
            override fun areItemsTheSame(oldItem: WorkExperience, newItem: WorkExperience): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(
                oldItem: WorkExperience,
                newItem: WorkExperience
            ): Boolean = oldItem == newItem
        }
    }
}
