/*
 * Shows connected accounts as rows of a service icon and an optional name label. The list is
 * diffed by connection id, and full equality decides whether a matched row is rebound. Holders are
 * inflated through a factory object, which fixes label visibility once per holder. Binding sets
 * each row's click target, its dimming and its theme text color from the item's visibility flag.
 */
package com.ralritec.app.ui.profile.connections

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ralritec.R
import com.ralritec.app.theme.ColorUtils
import com.ralritec.core.models.ConnectedAccount

class ConnectedAccountAdapter(
    private val hideLabels: Boolean = false,
    private val clickListener: (ConnectedAccount) -> Unit,
) :
    ListAdapter<ConnectedAccount, ConnectedAccountAdapter.ConnectionViewHolder>(diffCallback) {

    companion object {
        /**
         * Keys are exact service strings. bind looks them up with !!, so a row whose service is
         * missing here throws when it binds.
         */
        val serviceIcons = mapOf(
            "GitHub" to R.drawable.ic_github_filled,
            "StackOverflow" to R.drawable.ic_so,
            "LinkedIn" to R.drawable.ic_linkedin
        )

        private val diffCallback = object : DiffUtil.ItemCallback<ConnectedAccount>() {
            // Rows with the same connectionId count as one item, so changes to other fields show
            // as an update rather than a removal and an insertion.
            override fun areItemsTheSame(
                oldItem: ConnectedAccount,
                newItem: ConnectedAccount,
            ): Boolean = oldItem.connectionId == newItem.connectionId

            // Relies on ConnectedAccount's equals, so any difference it detects rebinds that row.
            override fun areContentsTheSame(
                oldItem: ConnectedAccount,
                newItem: ConnectedAccount,
            ): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ConnectionViewHolder = ConnectionViewHolder.factory(parent, hideLabels)

    override fun onBindViewHolder(
        holder: ConnectionViewHolder,
        position: Int,
    ) = holder.bind(getItem(position), clickListener)

    class ConnectionViewHolder(itemView: View, hideLabels: Boolean) :
        RecyclerView.ViewHolder(itemView) {
        // Because of the invoke operator, factory(parent, hideLabels) reads like a plain function
        // call.
        class ViewHolderFactory {
            operator fun invoke(parent: ViewGroup, hideLabels: Boolean): ConnectionViewHolder {
                // attachToRoot is false because RecyclerView attaches the view itself.
                val itemView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_profile_connection, parent, false)
                return ConnectionViewHolder(itemView, hideLabels)
            }
        }

        companion object {
            val factory = ViewHolderFactory()
        }

        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        private val labelView: TextView = itemView.findViewById(R.id.text)

        // This is set only at creation, not in bind, because hideLabels is fixed for the whole
        // adapter.
        init {
            labelView.visibility = if (hideLabels) View.GONE else View.VISIBLE
        }

        fun bind(connection: ConnectedAccount, clickListener: (ConnectedAccount) -> Unit) {
            // The listener is replaced on every bind, so a recycled holder reports the item it now
            // shows.
            itemView.setOnClickListener { clickListener(connection) }
            // Hidden connections are shown dimmed
            val alpha = if (connection.isVisible) 1.0f else 0.4f
            iconView.setImageResource(serviceIcons[connection.service]!!)
            iconView.alpha = alpha

            // A visible item uses textColorPrimaryColored and a hidden one uses textColorTertiary,
            // matching the icon's 1.0 versus 0.4 alpha.
            @ColorInt
            val primaryTextColor =
                (
                    ColorUtils.resolveThemeColor(
                        labelView.context,
                        if (connection.isVisible) R.attr.textColorPrimaryColored else R.attr.textColorTertiary
                    )
                )
            labelView.text = connection.name
            labelView.setTextColor(primaryTextColor)
        }
    }
}
