/*
 * Binds one conversation row: title, group avatar, last-action time, a preview of the last
 * message, unread styling, and a divider hidden on the last row. With each bind the owning adapter
 * supplies the current user id and the total item count. A tap forwards this holder to the
 * RecyclerHolderListener so that the listener can look up the row's position.
 */
package com.ralritec.app.ui.messenger;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.RecyclerHolderListener;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.views.GroupAvatarDraweeView;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;

import app.bundle.DateUtils;

public class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView nameView;
    TextView lastMessageView;
    ImageView infoIcon;
    GroupAvatarDraweeView avatarView;
    TextView dateView;
    View divider;

    private RecyclerHolderListener clickListener;

    /**
     * Views are looked up once here and reused on every bind as the holder is recycled.
     */
    ConversationViewHolder(View itemView, RecyclerHolderListener listener) {
        super(itemView);
        nameView = itemView.findViewById(R.id.user_name_text_view);
        lastMessageView = itemView.findViewById(R.id.last_message_text_view);
        infoIcon = itemView.findViewById(R.id.info_icon);
        avatarView = itemView.findViewById(R.id.icon_avatar);
        dateView = itemView.findViewById(R.id.conversation_date_text_view);
        divider = itemView.findViewById(R.id.divider);
        clickListener = listener;
        itemView.setOnClickListener(this);
    }

    public static ConversationViewHolder create(ViewGroup parent, RecyclerHolderListener listener) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation_user, parent, false);

        return new ConversationViewHolder(itemView, listener);
    }

    // The last item in the list has no divider.
    private void updateDivider(boolean animate, int count) {
        // Compares the adapter position with the count passed to bind, so that count must be the
        // adapter's total; for example, count 7 hides the divider only at position 6.
        if (getAdapterPosition() == count - 1) {
            divider.setVisibility(View.INVISIBLE);
        } else {
            if (animate) {
                // The animated path starts fully transparent and fades to opaque over 300 ms.
                divider.setAlpha(0f);
                ViewPropertyAnimatorCompat animation = ViewCompat.animate(divider);
                animation.alpha(1f);
                animation.setDuration(300);
                animation.start();
            }
            // Set on every bind because a recycled holder may still be INVISIBLE from an earlier
            // last-row bind.
            divider.setVisibility(View.VISIBLE);
        }
    }

    public void bind(Conversation conversation, int currentUserId, int count) {
        // Groups use the conversation's display name; one-to-one chats show the first participant
        // other than the current user, with badges.
        if (conversation.isGroup()) {
            nameView.setText(conversation.getDisplayName(currentUserId, nameView.getContext()));
        } else {
            nameView.setText(BadgeUtils.getBadgedName(nameView.getContext(), conversation.getParticipantsExcept(currentUserId).get(0)));
        }

        avatarView.setConversation(conversation);
        dateView.setText(DateUtils.formatTime(conversation.getLastActionDate(), true));
        Message lastMessage = conversation.getLastMessage();
        if (lastMessage != null) {
            String lastMessageText = lastMessage.getText();
            // Type 1 messages go through TextFormatter and hide the info icon; other types get a
            // sender prefix and may show the unsent icon.
            if (lastMessage.getType() == 1) {
                lastMessageView.setText(TextFormatter.format(lastMessageView.getContext(), lastMessageText, false));
                infoIcon.setVisibility(View.GONE);
            } else {
                int sender = lastMessage.getUserId();

                if (sender == currentUserId) {
                    // Your own messages are wrapped in a format string resource that receives the
                    // text.
                    lastMessageText = String.format(avatarView.getContext().getString(R.string.messenger_instead_your_name), lastMessageText);
                } else if (conversation.isGroup()) {
                    try {
                        // In groups, another sender's name is prefixed, as in "<name>: hi"; if the
                        // sender lookup throws a NullPointerException, the text stays unprefixed.
                        lastMessageText = conversation.getUser(sender).getUserName() + ": " + lastMessageText;
                    } catch (NullPointerException ignored) {
                    }
                }

                lastMessageView.setText(lastMessageText);

                infoIcon.setVisibility(lastMessage.isUnsent() ? View.VISIBLE : View.GONE);
            }
        } else {
            // Cleared explicitly so a recycled holder does not keep an earlier row's preview.
            lastMessageView.setText("");
        }

        // Unread state sets bold name, preview and date, and the preview color: secondary when
        // unread, tertiary when read.
        boolean unread = conversation.isUnread(currentUserId);

        lastMessageView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        nameView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        dateView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        lastMessageView.setTextColor(ColorUtils.resolveThemeColor(lastMessageView.getContext(),
                unread ? R.attr.textColorSecondary : R.attr.textColorTertiary));
        // The divider is updated without animation on every bind.
        updateDivider(false, count);
    }

    @Override
    public void onClick(View v) {
        // The holder passes itself so the adapter can look up its current position.
        clickListener.onHolderBound(this);
    }
}
