/*
 * Backs the notifications RecyclerView with a list of items, plus one optional trailing loading
 * row that exists whenever loadingMode is non-zero. The loading row's view type and id are -99,
 * and it is bound with null. Notification rows cast each item to NotificationItem. They build the
 * row text from the message template, replacing user placeholders with badged names that can be
 * clicked, and show either an avatar or an achievement icon. After layout they cut the text to
 * three lines. Row, avatar, name-span and load-button taps all go to one
 * NotificationActionListener, which must be set before the first click.
 */
package com.ralritec.app.ui.notifications;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.RoundedColorDrawable;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.TextViewFixTouchConsume;
import app.bundle.DateUtils;
import app.bundle.StringUtils;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.NotificationItem;
import com.ralritec.core.models.User;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.BaseViewHolder> {
    /**
     * 0 means no trailing row; the loading row's bind handles 1 (spinner), 3 (text with retry
     * button) and 13 (load-more button).
     */
    private int loadingMode = 0;
    private List<Item> items = new ArrayList<>();
    private NotificationActionListener listener;

    public NotificationsAdapter() {
        // Stable ids come from getItemId, which uses each item's own id and -99 for the loading
        // row.
        setHasStableIds(true);
    }

    /**
     * Input that is empty or shorter than count is ignored. When offset and count are both zero,
     * the whole list is replaced. Otherwise count is used as the end index of subList. Example: 30
     * items with offset 20 and count 30 append items 20 to 29, so ten rows are inserted at the old
     * size.
     */
    public void appendItems(List<Item> items, int offset, int count) {
        if (items.size() == 0 || items.size() < count) {
            return; // invalid input
        }
        if (offset == 0 && count == 0) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        } else {
            items = items.subList(offset, count);
            int lastSize = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(lastSize, items.size());
        }
    }

    /**
     * Inflates the dialog layout with no parent, so the root's layout params from the XML are not
     * applied.
     */
    public NotificationItemViewHolder newItemViewHolder(Context context) {
        return new NotificationItemViewHolder(LayoutInflater.from(context).inflate(R.layout.dialog_notification, null, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Position items.size() is the loading row and gets null; positions past it are left
        // unbound.
        if (position == items.size()) {
            holder.bind(null);
        } else if (position < items.size()) {
            holder.bind((NotificationItem)items.get(position));
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -99 comes from getItemViewType for the position right after the last item.
        if (viewType == -99) {
            return new LoadMoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_feed_load_more, parent, false));
        }
        return new NotificationItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_notification_item, parent, false));
    }

    public void clear() {
        items.clear();
        // Resetting the mode to 0 also drops the loading row, so getItemCount becomes exactly
        // zero.
        loadingMode = 0;
        notifyDataSetChanged();
    }

    public void setListener(NotificationActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Example: 20 items with mode 1 give 21 rows, the last one being the loading row.
        return items.size() + (loadingMode == 0 ? 0 : 1);
    }

    @Override
    public long getItemId(int position) {
        // Every position at or past the end of the list belongs to the loading row.
        if (position >= items.size()) {
            return -99;
        }
        return items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == items.size()) {
            return -99;
        } else {
            // Every notification row shares the default view type, so onCreateViewHolder only has
            // to tell the loading row apart.
            return super.getItemViewType(position);
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View v) {
            super(v);
        }

        /**
         * No-op here; both holders override it, and the loading row's version ignores the
         * argument, which is null.
         */
        public void bind(NotificationItem userPost) {

        }
    }

    public class NotificationItemViewHolder extends BaseViewHolder implements View.OnClickListener{
        private NotificationItem notification;
        private AvatarDraweeView icon;
        private TextView text;
        private TextView date;
        private View badge;

        public NotificationItemViewHolder(View v) {
            super(v);

            icon = v.findViewById(R.id.notification_icon);
            text = v.findViewById(R.id.notification_text);
            date = v.findViewById(R.id.notification_date);
            badge = v.findViewById(R.id.notification_badge);

            // Without this movement method the name ClickableSpans would not get taps; the icon
            // and the whole row share this holder as click listener and onClick tells them apart
            // by view id.
            text.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovementMethod.getInstance());
            icon.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        /**
         * Replaces every occurrence of replKey with the user's badged name and makes each one open
         * that user. The search resumes just past each inserted name, so text inside a name is
         * never replaced again.
         */
        private void linkUserSpans(Context context, SpannableStringBuilder span, String replKey, User user) {
            CharSequence userName = BadgeUtils.getBadgedName(context, user);
            // Indexes found in the plain string line up with the builder's text, so they can be
            // used for replace and setSpan.
            int startSpan = span.toString().indexOf(replKey);
            while (startSpan != -1) {
                span.replace(startSpan, startSpan + replKey.length(), userName);
                // Example: "{main}" at index 0 replaced by a five-character name gives a span from
                // 0 to 5, and the next search starts at 5.
                int endSpan = startSpan + userName.length();
                span.setSpan(
                        new UserClickableSpan(notification, user),
                        startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startSpan = span.toString().indexOf(replKey, endSpan);
            }
        }

        @Override
        public void bind(NotificationItem notification) {
            this.notification = notification;
            RoundedColorDrawable border = null;

            SpannableStringBuilder spannedText;
            // When the merged list has two or more entries, the row shows the grouped message,
            // which counts them.
            List<NotificationItem> merged = notification.getMerged();
            // Message rows (type 51) show the title and the message on two lines, with only the
            // title's characters coloured; no user links are added.
            if (this.notification.getType() == 51) {
                String title = notification.getTitle() + "\n" + notification.getMessage();
                spannedText = new SpannableStringBuilder(title);
                spannedText.setSpan(new ForegroundColorSpan(text.getContext().getResources().getColor(R.color.app_accent_color)),
                        0, notification.getTitle().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else if (merged != null && merged.size() >= 2) {
                // {other} becomes the merged list's size, e.g. 3 merged entries give "3". Only
                // {main} is then linked to the action user.
                String msg = notification.getMessage().replace("{other}", Integer.toString(merged.size()));
                Spannable msgTxt = TextFormatter.format(text.getContext(), msg, false);
                spannedText = new SpannableStringBuilder(msgTxt);
                if (notification.getActionUser() != null) {
                    linkUserSpans(text.getContext(), spannedText, "{main}", notification.getActionUser());
                }
            } else {
                // A single notification uses its bidi-sanitised title as the template; both
                // {action_user} and {opponent} link to the same action user.
                Spannable msgTxt = TextFormatter.format(text.getContext(), StringUtils.sanitizeBidi(notification.getTitle()), false);
                spannedText = new SpannableStringBuilder(msgTxt);
                if (notification.getActionUser() != null) {
                    linkUserSpans(text.getContext(), spannedText, "{action_user}", notification.getActionUser());
                    linkUserSpans(text.getContext(), spannedText, "{opponent}", notification.getActionUser());
                }
            }

            // Type 2 shows the achievement icon on a circle filled with the achievement colour;
            // other types show the action user's avatar when there is one.
            if (notification.getType() == 2) {
                border = new RoundedColorDrawable(Color.parseColor(notification.getAchievement().getColor()));
                border.setCircle(true);
                icon.reset();
                icon.setImageURI(App.getInstance().getWorkManager().getAchievementIconUrl(this.notification.getAchievement().getId()));
            } else if (notification.getActionUser() != null) {
                icon.setUser(this.notification.getActionUser());
                icon.setImageURI(this.notification.getActionUser().getAvatarUrl());
            }
            // border stays null for every type except 2, which clears any circle left on a
            // recycled holder.
            icon.setBackground(border);

            text.setText(spannedText);
            // The date and the unread dot are set only when the layout has a date view; the dot is
            // hidden once the notification is clicked.
            if (date != null) {
                date.setText(DateUtils.formatRelativeSigned(notification.getDate(), false, App.getInstance()));
                badge.setVisibility(this.notification.isClicked() ? View.GONE : View.VISIBLE);
            }

            // Posting waits until the TextView has been laid out, so getLineCount and getLayout
            // reflect the new text.
            text.post(() -> {
                if (text.getLineCount() > 3) {
                    // truncate text to three lines with an ellipsis
                    SpannableStringBuilder displayText = new SpannableStringBuilder(text.getText());
                    // getLineEnd(2) is the character offset just after the third line.
                    int approxLastChar = text.getLayout().getLineEnd(2);

                    String lastLine = displayText.subSequence(
                            text.getLayout().getLineStart(2),
                            approxLastChar).toString();
                    float warnLength = text.getPaint().measureText(lastLine);
                    float ellipsisLength = text.getPaint().measureText("...");
                    // If the third line plus "..." is wider than the layout, three more characters
                    // are dropped. Example: a 300px width with a 290px line and a 20px ellipsis
                    // gives 310 > 300.
                    if (warnLength + ellipsisLength > text.getLayout().getWidth()) {
                        approxLastChar -= 3;
                    }

                    // Trailing line breaks are stepped over so the ellipsis stays on the third
                    // line instead of starting a fourth.
                    while (displayText.charAt(approxLastChar - 1) == '\n' || displayText.charAt(approxLastChar - 1) == '\r') {
                        approxLastChar--;
                    }

                    // Replacing inside the builder copied from the current text keeps the name
                    // spans that come before the cut.
                    displayText.replace(approxLastChar, displayText.length(), "...");
                    text.setText(displayText);
                }
            });
        }


        @Override
        public void onClick(View v) {
            // Icon taps on type 2 rows reach no listener, but the unread dot below is still
            // hidden.
            if (v.getId() == R.id.notification_icon) {
                if (notification.getType() != 2) {
                    listener.onAvatarClicked(notification.getActionUser(), notification);
                }
            } else {
                listener.onNotificationClicked(notification);
            }
            // The dot is hidden locally right away, without waiting for the list to be rebound.
            if (badge != null) {
                badge.setVisibility(View.GONE);
            }
        }
    }

    private class LoadMoreViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView loadText;
        private Button loadButton;
        private ProgressBar loadCircle;

        public LoadMoreViewHolder(View v) {
            super(v);

            loadText = v.findViewById(R.id.load_text);
            loadButton = v.findViewById(R.id.load_button);
            loadCircle = v.findViewById(R.id.load_circle);

            loadButton.setOnClickListener(this);
        }

        @Override
        public void bind(NotificationItem userPost) {
            // Mode 0 hides the row and returns before it is made visible again; a mode not listed
            // leaves the children as they were and shows the row.
            switch (loadingMode) {
                case 0:
                    itemView.setVisibility(View.GONE);
                    return;
                case 3:
                    loadText.setVisibility(View.VISIBLE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.action_retry);
                    loadCircle.setVisibility(View.GONE);
                    break;
                case 13:
                    loadText.setVisibility(View.GONE);
                    loadButton.setVisibility(View.VISIBLE);
                    loadButton.setText(R.string.feed_load_more_button);
                    loadCircle.setVisibility(View.GONE);
                    break;
                case 1:
                    loadText.setVisibility(View.GONE);
                    loadButton.setVisibility(View.GONE);
                    loadCircle.setVisibility(View.VISIBLE);
                    break;
            }
            itemView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.load_button) {
                listener.onLoadMoreClicked();
            }
        }
    }

    /**
     * Repeating the current mode does nothing. Going from 0 to non-zero inserts the row at
     * items.size(), going from non-zero to 0 removes it, and moving between non-zero modes rebinds
     * it. Example: with 20 items, going from 0 to 1 inserts position 20.
     */
    public void setLoadingMode(int mode) {
        if (mode == loadingMode) {
            return;
        }
        Log.i("SETLOADINGMODE", "m:" + mode);
        int lastMode = loadingMode;
        loadingMode = mode;
        if (loadingMode == 0) {
            if (lastMode != 0) {
                notifyItemRemoved(items.size()); // remove loading row
            }
        } else {
            if (lastMode == 0) {
                notifyItemInserted(items.size()); // add loading row
            } else {
                notifyItemChanged(items.size());
            }
        }
    }

    public interface NotificationActionListener {
        void onNotificationClicked(NotificationItem notification);
        void onAvatarClicked(User actionUser, NotificationItem item);
        void onLoadMoreClicked();
    }

    /**
     * Sends its user together with the row's notification to onAvatarClicked, the same callback an
     * icon tap uses.
     */
    private class UserClickableSpan extends ClickableSpan {
        private User user;
        private NotificationItem notification;

        public UserClickableSpan(NotificationItem notification, User u) {
            user = u;
            this.notification = notification;
        }

        @Override
        public void onClick(View view) {
            listener.onAvatarClicked(user, notification);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the link colour and underline; the underline is then switched off and
            // the text drawn bold.
            super.updateDrawState(ds);
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
        }
    }
}
