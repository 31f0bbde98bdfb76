/*
 * Shows a list of certificates in a RecyclerView, with the layout shaped by an OverviewMode that
 * is fixed for the adapter's lifetime. ListAdapter diffs submitted lists with diffCallback,
 * matching rows by id and redrawing them when equals reports a change. onCreateViewHolder passes
 * the mode to each holder, whose init applies the mode-dependent view setup once. onBindViewHolder
 * then fills the holder for one certificate through bind and, in the two full modes, adjusts the
 * divider by position.
 */
package com.ralritec.app.ui.profile.overview

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.bundle.DateUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.core.models.profile.Certificate
import java.util.Date

/**
 * The edit callback is optional because the edit button is only visible in MODE_FULL_EDIT.
 */
class CertificateAdapter(private val mode: OverviewMode = OverviewMode.MODE_LIGHT, private var onClickListener: ((Certificate) -> Unit), private var onEditClickListener: ((Certificate) -> Unit)? = null) : ListAdapter<Certificate, CertificateAdapter.CertificateViewHolder>(diffCallback) {
    init {
        // Stable ids depend on getItemId returning a distinct value for each certificate id.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: CertificateViewHolder, position: Int) {
        holder.bind(getItem(position), onClickListener, onEditClickListener)

        // In the full modes the last row hides its divider; with 3 items, only position 2
        // (itemCount - 1) gets GONE.
        if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) {
            holder.setDividerVisible(position == itemCount - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateViewHolder {
        return CertificateViewHolder.create(parent, mode)
    }

    override fun getItemId(position: Int): Long {
        // Converts the model's id to the Long that RecyclerView expects for stable ids.
        return getItem(position).id.toLong()
    }

    class CertificateViewHolder(itemView: View, mode: OverviewMode) : RecyclerView.ViewHolder(itemView) {
        companion object CertificateViewHolderFactory {
            fun create(parent: ViewGroup, mode: OverviewMode): CertificateViewHolder {
                // attachToRoot is false because RecyclerView adds the item view to the parent
                // itself.
                return CertificateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_connected_certificate, parent, false), mode)
            }
        }

        /**
         * Captures the bound certificate so a click reports the item shown at bind time.
         */
        private class CertificateClickListener(private val onClickListener: ((Certificate) -> Unit), private val certificate: Certificate) : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener.invoke(certificate)
            }
        }

        /**
         * A null callback makes the click a no-op.
         */
        private class CertificateEditClickListener(private val onClickListener: ((Certificate) -> Unit)?, private val certificate: Certificate) : View.OnClickListener {
            override fun onClick(view: View) {
                onClickListener?.invoke(certificate)
            }
        }

        private val companyIcon = itemView.findViewById<SimpleDraweeView>(R.id.company_icon)
        private val linkIconImageView = itemView.findViewById<ImageView>(R.id.link_icon_image_view)
        private val companyName = itemView.findViewById<TextView>(R.id.company_name)
        private val certificateName = itemView.findViewById<TextView>(R.id.certificate_name)
        private val datesTextView = itemView.findViewById<TextView>(R.id.dates_text_view)
        private val editImageButton = itemView.findViewById<ImageButton>(R.id.edit_button)
        private val dividerView = itemView.findViewById<View>(R.id.divider)

        init {
            // The holder is created for a single mode, so these visibilities are set once here and
            // not on each bind.
            editImageButton.visibility = if (mode == OverviewMode.MODE_FULL_EDIT) View.VISIBLE else View.GONE
            dividerView.visibility = if (mode == OverviewMode.MODE_FULL || mode == OverviewMode.MODE_FULL_EDIT) View.VISIBLE else View.GONE

            // Light mode caps both texts at two lines; the other modes get card elevation instead,
            // which View.elevation only supports from API 21.
            if (mode == OverviewMode.MODE_LIGHT) {
                companyName.maxLines = 2
                certificateName.maxLines = 2
            } else if (Build.VERSION.SDK_INT >= 21) {
                itemView.elevation = itemView.context.resources.getDimension(R.dimen.overview_standard_card_elevation)
            }

            ColorUtils.setPlaceholderTint(companyIcon, R.drawable.certificate_unlocked)
        }

        fun bind(certificate: Certificate, onClickListener: ((Certificate) -> Unit), onEditClickListener: ((Certificate) -> Unit)?) {
            // Both listeners are rebuilt on every bind, so a recycled holder never reports the
            // certificate it showed before.
            itemView.setOnClickListener(CertificateClickListener(onClickListener, certificate))
            editImageButton.setOnClickListener(CertificateEditClickListener(onEditClickListener, certificate))

            companyIcon.setImageURI(certificate.authority.imageUrl)

            // A null, empty or whitespace-only url counts as no link, which hides the link icon
            // and uses the secondary text color.
            val hasUrl = !certificate.url.isNullOrBlank()
            linkIconImageView.visibility = if (hasUrl) View.VISIBLE else View.GONE

            companyName.text = certificate.authority.name
            certificateName.text = certificate.name

            // Certificates with a link are shown in the colored text style
            val certificateTextColor = if (hasUrl) R.attr.textColorPrimaryColoredDark else R.attr.textColorSecondary
            certificateName.setTextColor(ColorUtils.resolveThemeColor(itemView.context, certificateTextColor))

            // A certificate without a start date hides the dates row, and its text is left
            // unchanged.
            datesTextView.visibility = if (certificate.startDate == null) View.GONE else View.VISIBLE
            certificate.startDate?.let { datesTextView.text = formatDateRange(it, certificate.expireDate) }
        }

        /**
         * Formats both dates as month and year; with no end date the end becomes the "present"
         * string, giving "<start> - <present>".
         */
        private fun formatDateRange(startDate: Date, endDate: Date?): String {
            val start = DateUtils.formatMonthYear(itemView.context, startDate)
            val end = endDate?.let { DateUtils.formatMonthYear(itemView.context, it) } ?: itemView.context.getString(R.string.present)
            return "$start - $end"
        }

        // The divider is hidden below the last item
        fun setDividerVisible(isLast: Boolean) {
            dividerView.visibility = if (isLast) View.GONE else View.VISIBLE
        }
    }

    companion object {
        /**
         * Rows are matched by id, and a matched row is redrawn only when equals reports different
         * content.
         */
        private val diffCallback: DiffUtil.ItemCallback<Certificate> = object : DiffUtil.ItemCallback<Certificate>() {
            override fun areItemsTheSame(oldItem: Certificate, newItem: Certificate): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Certificate, newItem: Certificate): Boolean {
                return oldItem == newItem
            }
        }
    }
}
