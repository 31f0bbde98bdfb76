/*
 * Shows a list of education entries in a RecyclerView, with the layout shaped by an OverviewMode
 * fixed for the adapter's lifetime. ListAdapter diffs submitted lists with diffCallback, matching
 * entries by id and redrawing them when equals reports a change. Each holder keeps the mode: its
 * init sets the visibilities and styling that depend on the mode, and bind uses it again to decide
 * whether to fill the location text. onBindViewHolder binds one entry and, in the two full modes,
 * hides the divider on the last row.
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
import app.bundle.DateUtils
import app.bundle.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.theme.CountryFlags
import com.ralritec.core.models.profile.Education
import java.util.Date

/**
 * Both callbacks are optional; when one is null the matching click does nothing.
 */
class EducationAdapter(private val mode:OverviewMode = OverviewMode.MODE_LIGHT, private var onClickListener: ((Education) -> Unit)? = null, private var onEditClickListener: ((Education) -> Unit)? = null) : ListAdapter<Education, EducationAdapter.EducationViewHolder>(diffCallback) {
    init {
        // Stable ids depend on getItemId returning a distinct value for each education id.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: EducationViewHolder, position: Int) {
        holder.bind(getItem(position), onClickListener, onEditClickListener)

        // With 4 items, only position 3 (itemCount - 1) hides its divider; this runs only in the
        // full modes.
        if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) {
            holder.setDividerVisible(position == itemCount - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EducationViewHolder {
        return EducationViewHolder.create(parent, mode)
    }

    override fun getItemId(position: Int): Long {
        // Converts the model's id to the Long that RecyclerView expects for stable ids.
        return getItem(position).id.toLong()
    }

    /**
     * The mode is kept as a property because bind also checks it.
     */
    class EducationViewHolder(itemView: View, private val mode: OverviewMode) : RecyclerView.ViewHolder(itemView) {
        /**
         * Captures the bound entry so a click reports the item shown at bind time.
         */
        private class EducationClickListener(private val onClickListener: ((Education) -> Unit)?, private val education: Education) : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener?.invoke(education)
            }
        }

        private class EducationEditClickListener(private val onClickListener: ((Education) -> Unit)?, private val education: Education) : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener?.invoke(education)
            }
        }

        private val companyIcon = itemView.findViewById<SimpleDraweeView>(R.id.company_icon)
        private val schoolName = itemView.findViewById<TextView>(R.id.school)
        private val degree = itemView.findViewById<TextView>(R.id.degree)
        private val datesTextView = itemView.findViewById<TextView>(R.id.dates_textView)
        private val locationTextView = itemView.findViewById<TextView>(R.id.location_textView)
        private val editImageButton = itemView.findViewById<ImageButton>(R.id.edit_button)
        private val dividerView = itemView.findViewById<View>(R.id.divider)

        init {
            // The location row only exists in the full modes, which matches the mode check in
            // bind.
            locationTextView.visibility = if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) View.VISIBLE else View.GONE
            editImageButton.visibility = if (mode == OverviewMode.MODE_FULL_EDIT) View.VISIBLE else View.GONE
            dividerView.visibility = if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) View.VISIBLE else View.GONE

            // Light mode caps both texts at two lines; the other modes get card elevation instead,
            // which View.elevation only supports from API 21.
            if (mode == OverviewMode.MODE_LIGHT) {
                schoolName.maxLines = 2
                degree.maxLines = 2
            } else if (Build.VERSION.SDK_INT >= 21) {
                itemView.elevation = itemView.context.resources.getDimension(R.dimen.overview_standard_card_elevation)
            }

            ColorUtils.setPlaceholderTint(companyIcon, R.drawable.ic_education)
        }

        /**
         * Shows years only, for example "2015 - 2019", and uses the "present" string when endDate
         * is null; startDate is required here.
         */
        private fun formatDateRange(startDate: Date, endDate: Date?): String {
            val start = DateUtils.formatYear(startDate)
            val end = endDate?.let { DateUtils.formatYear(it) } ?: itemView.context.getString(R.string.present)
            return "$start - $end"
        }

        fun bind(education: Education, onClickListener: ((Education) -> Unit)?, onEditClickListener: ((Education) -> Unit)?) {
            // The listeners are rebuilt on every bind, so a recycled holder never reports a stale
            // entry.
            itemView.setOnClickListener(EducationClickListener(onClickListener, education))
            editImageButton.setOnClickListener(EducationEditClickListener(onEditClickListener, education))

            degree.text = education.degree
            companyIcon.setImageURI(education.school.imageUrl)
            schoolName.text = education.school.name

            if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) {
                // A blank city shows only the country name; otherwise city and country are joined,
                // for example "Lyon" and "France" become "Lyon, France".
                if (StringUtils.isBlank(education.city)) {
                    locationTextView.text = CountryFlags.getCountryName(locationTextView.context, education.countryCode)
                } else {
                    val countryName = CountryFlags.getCountryName(locationTextView.context, education.countryCode)
                    locationTextView.text = String.format("%s, %s", education.city, countryName)
                }
            }

            datesTextView.text = formatDateRange(education.startDate, education.endDate)
        }

        // The divider is hidden below the last item
        fun setDividerVisible(isLast: Boolean) {
            dividerView.visibility = if (isLast) View.GONE else View.VISIBLE
        }

        companion object EducationViewHolderFactory {
            /**
             * attachToRoot is false because RecyclerView adds the item view to the parent itself.
             */
            fun create(parent: ViewGroup, mode: OverviewMode): EducationViewHolder {
                return EducationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_education, parent, false), mode)
            }
        }
    }

    companion object {
        /**
         * Rows are matched by id, and a matched row is redrawn only when equals reports different
         * content.
         */
        private val diffCallback: DiffUtil.ItemCallback<Education> = object : DiffUtil.ItemCallback<Education>() {
            override fun areItemsTheSame(oldItem: Education, newItem: Education): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Education, newItem: Education): Boolean {
                return oldItem == newItem
            }
        }
    }
}
