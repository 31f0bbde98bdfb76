/*
 * Feeds a RecyclerView with one conversation: typing-participant rows first, then the messages,
 * then an optional loading row, so message index i sits at adapter position participants.size() +
 * i. setMessages reconciles each new list with the current one through a chain of merge helpers
 * (prefix truncation, appending at the end, a new own message at index 0, small gap insertions)
 * before falling back to a full refresh. Taps and neighbour changes send string payloads so
 * onBindViewHolder can animate a message open or closed, re-shape its bubble or refresh seen heads
 * without a full rebind. Stable ids let the RecyclerView follow items across these changes.
 */
package com.ralritec.app.ui.messenger;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.EditTextImageBinder;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.IUserItem;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;
import com.ralritec.core.models.messenger.Participant;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Payload keys for partial rebinds in onBindViewHolder.
     */
    private static final String PAYLOAD_OPEN = "payload_open";
    private static final String PAYLOAD_CLOSE = "payload_close";
    private static final String PAYLOAD_CHANGE_BALLOON_FORM = "PAYLOAD_CHANGE_BALLOON_FORM";
    private static final String PAYLOAD_ADD_SEEN_HEAD = "add_seen_head";

    /**
     * View types returned by getItemViewType; TYPE_LOADING is the trailing row shown while
     * allLoaded is false.
     */
    private static final int TYPE_MESSAGE_FROM_ME = 1;
    private static final int TYPE_MESSAGE_BY_ME = 2;
    private static final int TYPE_TYPING_FROM = 3;
    private static final int TYPE_TEXT = 4;
    private static final int TYPE_LOADING = 5;

    /**
     * Bubble shapes chosen by getBubblePosition from whether neighbouring messages by the same
     * user join this one.
     */
    private static final int BUBBLE_SINGLE = 0;
    private static final int BUBBLE_TOP = 1;
    private static final int BUBBLE_CENTER = 2;
    private static final int BUBBLE_BOTTOM = 3;

    /**
     * Stays null until setConversation; while null, getItemCount is 0 and nothing is shown.
     */
    private Conversation conversation;
    /**
     * Some merge paths assign the caller's list itself here, so later merges can change that
     * caller-owned list.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Participants shown as typing rows at positions 0 to size() - 1; every message position is
     * offset by this size.
     */
    private ArrayList<Participant> participants = new ArrayList<>();

    /**
     * Local id of the expanded message; the empty string means none is open.
     */
    private String openMessageLocalId = "";

    /**
     * When false and messages exist, getItemCount adds one loading row after the last message.
     */
    private boolean allLoaded = true;

    private int currentUserId;

    private MessageActionListener actionListener;

    /**
     * Stable ids are on, so getItemId must give each item an id that follows it when its position
     * moves.
     */
    public MessageListAdapter(int userId) {
        currentUserId = userId;
        setHasStableIds(true);
    }

    /**
     * Looks in incomingMessages, from verifiedCount on, for the local message at messageIndex and
     * inserts every incoming item before it into the local list at verifiedCount. The scan gives
     * up once past verifiedCount + 10, so at most 10 items go in per call; if the incoming list
     * ends first, all its remaining items are inserted. Example: local [A,B], incoming [A,X,Y,B],
     * both indexes 1: X and Y go in at 1, and B, now at index 3, is rebound with
     * PAYLOAD_CHANGE_BALLOON_FORM.
     */
    private boolean insertNewItems(int messageIndex, List<Message> incomingMessages, int verifiedCount) {
        String adapterMessageId = messages.get(messageIndex).getLocalId();
        int i = verifiedCount;
        while (i < incomingMessages.size()) {
            if (i - verifiedCount > 10) {
                return false; // 10 items insertion limit
            }
            if (incomingMessages.get(i).getLocalId().equals(adapterMessageId)) {
                break;
            }
            i++;
        }
        if (i > verifiedCount) {
            messages.addAll(verifiedCount, incomingMessages.subList(verifiedCount, i));
            notifyItemRangeInserted(participants.size() + messageIndex, i - verifiedCount);
            // The shifted local message needs a new bubble shape because its neighbour changed.
            notifyItemChanged(participants.size() + messageIndex + i - verifiedCount, PAYLOAD_CHANGE_BALLOON_FORM);
            return true;
        }
        return false;
    }

    /**
     * Handles a list whose first message is the current user's; returns false and changes nothing
     * otherwise. If the rest of the list matches the start of the local list (after
     * appendNewerMessages trims any extra tail), only the first message is inserted at index 0;
     * otherwise the caller's list becomes the adapter's list and everything is redrawn.
     * incomingMessages must not be empty.
     */
    private boolean applyOwnMessages(List<Message> incomingMessages) {
        if (incomingMessages.get(0).getUserId() == currentUserId) {
            // The sublist is copied because appendNewerMessages adopts it as the adapter list, and
            // the insert at index 0 must not write through to the caller's list.
            if (incomingMessages.size() > 1 && appendNewerMessages(new ArrayList<>(incomingMessages.subList(1, incomingMessages.size())))) {
                // merge own messages
                messages.add(0, incomingMessages.get(0));
                notifyItemInserted(participants.size());
                // The message formerly at index 0 is now at index 1 and may join the new one's
                // bubble.
                notifyItemChanged(participants.size() + 1, PAYLOAD_CHANGE_BALLOON_FORM);
            } else {
                messages = incomingMessages;
                notifyDataSetChanged();
            }
            Log.d("setMessages", "my message:");
            return true;
        }
        return false;
    }

    /**
     * True only when incomingMessages is no longer than localMessages and each item isSameWith the
     * local item at the same index; an empty incoming list always matches.
     */
    private boolean startsWithSameItems(List<Message> localMessages, List<Message> incomingMessages) {
        if (localMessages.size() < incomingMessages.size()) {
            return false;
        }
        for (int i = 0; i < incomingMessages.size(); i++) {
            if (!incomingMessages.get(i).isSameWith(localMessages.get(i))) {
                Log.d("setMessages",
                        "different item index: " + i+incomingMessages.get(i).getText()+" "+localMessages.get(i).getText());
                return false;
            }
        }
        return true;
    }

    /**
     * Treats the incoming list as a prefix of the local one: on a match the local list is cut down
     * to it and the dropped tail rows are removed. Example: local [A,B,C,D], incoming [A,B]:
     * removedAmount is 2 and the rows at participants.size() + 2 and + 3 go. An empty incoming
     * list clears all messages here. The local list must be non-empty, since index 0 is read.
     */
    private boolean appendNewerMessages(List<Message> messages) {
        if (startsWithSameItems(this.messages, messages)) {
            int removedAmount = this.messages.size() - messages.size();
            Message firstMessage = this.messages.get(0);
            this.messages = messages;
            if (removedAmount > 0) {
                notifyItemRangeRemoved(participants.size() + messages.size(), removedAmount);
            }
            if (firstMessage.isInternal()) {
                notifyItemChanged(0, PAYLOAD_ADD_SEEN_HEAD);
            }
            Log.d("setMessages", "items exist");
            return true;
        }
        return false;
    }

    /**
     * Succeeds only when the incoming list is longer and its first oldCount ids equal the local
     * ids in order; the extra tail is appended. Example: local [A,B], incoming [A,B,C,D]: C and D
     * are inserted at participants.size() + 2 and + 3.
     */
    private boolean appendOlderMessages(List<Message> messages) {
        int oldCount = this.messages.size();
        if (oldCount < messages.size()) {
            for (int i = 0; i < oldCount; i++) {
                if (!messages.get(i).getId().equals(this.messages.get(i).getId())) {
                    return false;
                }
            }
        } else {
            return false;
        }
        // From here the parameter holds only the new tail, a view over the caller's list that
        // addAll copies in.
        messages = messages.subList(oldCount, messages.size());
        this.messages.addAll(messages);
        if (oldCount > 0) {
            // The former last message, where isTimeBreak always held, gets PAYLOAD_CLOSE so its
            // time label can collapse now that it has a neighbour.
            notifyItemChanged(participants.size() + oldCount - 1, PAYLOAD_CLOSE);
        }
        Log.d("setMessages", "loading more");
        notifyItemRangeInserted(participants.size() + oldCount, messages.size());
        return true;
    }

    /**
     * Repeatedly finds the first index where local and incoming local ids differ and lets
     * insertNewItems fill the gap, rescanning from the start after each successful insert. It
     * stops when the compared range matches or an insert fails, and reports whether anything was
     * inserted, even if a later step failed. Needs at least two incoming items, a non-empty local
     * list and no fewer incoming than local items.
     */
    private boolean mergeChangedItems(List<Message> incomingMessages) {
        if (incomingMessages.size() < 2 || this.messages.size() == 0 || incomingMessages.size() < this.messages.size()) {
            return false;
        }
        boolean foundNewItems = false;
        while (true) {
            boolean continueIteration = false;
            // The bound is re-read on each pass because inserts grow the local list.
            for (int i = 0; i < Math.min(incomingMessages.size(), this.messages.size()); i++) {
                if (!incomingMessages.get(i).getLocalId().equals(this.messages.get(i).getLocalId())) {
                    continueIteration = insertNewItems(i, incomingMessages, i);
                    foundNewItems = foundNewItems || continueIteration;
                    Log.d("setMessages", "foundNewItems: " + foundNewItems);
                    break;
                }
            }
            if (!continueIteration) {
                break;
            }
        }
        return foundNewItems;
    }

    /**
     * Tries the merge paths in order and stops at the first that succeeds: prefix truncation,
     * appending at the end, own first message, then gap insertion. When none applies, or the local
     * list is empty, the local list is emptied, refilled with newMessages' items and fully
     * refreshed.
     */
    public void setMessages(List<Message> newMessages) {
        if (messages.size() > 0) {
            if (appendNewerMessages(newMessages) || appendOlderMessages(newMessages) || applyOwnMessages(newMessages)) {
                return;
            }
            if (mergeChangedItems(newMessages)) {
                return;
            }
            messages.clear();
        }
        Log.d("setMessages", "notifyDataSetChanged");
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    /**
     * Adds a typing row unless a participant with the same user id is present, and returns whether
     * one was added; the new row is the last typing position, just before the first message.
     */
    public boolean addParticipant(Participant newParticipant) {
        for (Participant participant : participants) {
            if (participant.getUserId() == newParticipant.getUserId()) {
                return false;
            }
        }
        participants.add(newParticipant);
        notifyItemInserted(participants.size() - 1);
        return true;
    }

    /**
     * Removes a typing row whose user id matches and notifies its position; nothing happens when
     * none matches.
     */
    public void removeParticipant(Participant removedParticipant) {
        for (int i = 0; i < participants.size(); i++) {
            if (participants.get(i).getUserId() == removedParticipant.getUserId()) {
                participants.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * Long-click handler: shows the message popup menu, whose copy action puts the message text on
     * the clipboard as plain text, using the text as the clip label too. Returns true so the long
     * click counts as handled.
     */
    private boolean showMessageMenu(View view, Message message) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_message, menu);

        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_copy) {
                ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                String text = message.getText();
                ClipData clip = ClipData.newPlainText(text, text);
                clipboard.setPrimaryClip(clip);
            }
            // Every menu click is reported as handled, including items other than copy.
            return true;
        });

        popupMenu.show();
        return true;
    }

    /**
     * Closes the tapped message when it is already open; otherwise first closes the previously
     * open message if it is still in the list, then opens this one. Both are sent as payloads, so
     * only the time and seen parts animate. If the message is not found, its position stays -1.
     */
    private void toggleOpenMessage(Message message) {
        int msgAdapterPosition = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getLocalId().equals(message.getLocalId())) {
                msgAdapterPosition = participants.size() + i;
            }
        }

        if (message.getLocalId().equals(openMessageLocalId)) {
            notifyItemChanged(msgAdapterPosition, PAYLOAD_CLOSE);
            openMessageLocalId = "";
        } else {
            if (!StringUtils.isBlank(openMessageLocalId)) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getLocalId().equals(openMessageLocalId)) {
                        notifyItemChanged(i + participants.size(), PAYLOAD_CLOSE);
                        break;
                    }
                }
            }
            openMessageLocalId = message.getLocalId();
            notifyItemChanged(msgAdapterPosition, PAYLOAD_OPEN);
        }
    }

    /**
     * Takes a message index. True for the last message or when its date is more than 20 minutes
     * (1,200,000 ms) after the next message's. Example: 10:30 followed by 10:05 is 25 minutes, a
     * break; 10:30 and 10:15 is 15, none.
     */
    private boolean isTimeBreak(int position) {
        return position == messages.size() - 1
                || messages.get(position).getDate().getTime() - messages.get(position + 1).getDate().getTime() > 20 * 60 * 1000;
    }

    /**
     * Fully rebinds each message whose server id is in the set; a null or empty set does nothing.
     */
    private void refreshSeenItems(Set<String> changedItemIds) {
        if (changedItemIds == null || changedItemIds.size() == 0) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            if (changedItemIds.contains(messages.get(i).getId())) {
                notifyItemChanged(participants.size() + i);
            }
        }
    }

    /**
     * With an earlier conversation of the same participant count, compares last-seen ids
     * participant by participant at equal indexes and rebinds only the messages that gained or
     * lost a seen mark, adding both new and old ids. The first conversation, or a change in
     * participant count, is swapped in with a full refresh.
     */
    public void setConversation(Conversation conversation) {
        boolean contentChanged = true;

        if (this.conversation != null) {
            List<Participant> newParticipants = conversation.getParticipants();
            List<Participant> oldParticipants = this.conversation.getParticipants();

            if (newParticipants.size() == oldParticipants.size()) {
                Set<String> changedItemsArray = new HashSet<>();

                for (int i = 0; i < newParticipants.size(); i++) {
                    // Only a non-null new id that differs counts; a seen id that becomes null
                    // triggers no refresh.
                    if (newParticipants.get(i).getLastSeenMessageId() != null &&
                            !newParticipants.get(i).getLastSeenMessageId().equals(oldParticipants.get(i).getLastSeenMessageId())) {
                        changedItemsArray.add(newParticipants.get(i).getLastSeenMessageId());
                        changedItemsArray.add(oldParticipants.get(i).getLastSeenMessageId());
                    }
                }

                // The new conversation must be in place before refreshSeenItems, because the
                // rebinds pass it to the holders.
                this.conversation = conversation;

                refreshSeenItems(changedItemsArray);
                contentChanged = false;
            }
        }
        if (contentChanged) {
            this.conversation = conversation;
            notifyDataSetChanged();
        }
    }

    /**
     * Takes a message index and joins it to a neighbour only when that neighbour is by the same
     * user, has type 0 and no time break lies between. Both neighbours give BUBBLE_CENTER, only
     * the next (index + 1) BUBBLE_BOTTOM, only the previous BUBBLE_TOP, neither BUBBLE_SINGLE.
     * Example: A1, A2, B1 minutes apart: index 0 is BUBBLE_BOTTOM, 1 BUBBLE_TOP, 2 BUBBLE_SINGLE.
     */
    private int getBubblePosition(int adapterPosition) {
        if (this.messages == null) {
            return 0;
        }
        boolean hasNext = false;
        if (adapterPosition < this.messages.size() - 1) {
            hasNext = this.messages.get(adapterPosition).getUserId() == this.messages.get(adapterPosition + 1).getUserId()
                    && !isTimeBreak(adapterPosition) && this.messages.get(adapterPosition+1).getType() == 0;
        }
        boolean hasPrevious = false;

        if (adapterPosition > 0) {
            hasPrevious = this.messages.get(adapterPosition).getUserId() == this.messages.get(adapterPosition - 1).getUserId()
                    && !isTimeBreak(adapterPosition - 1) && this.messages.get(adapterPosition - 1).getType() == 0;
        }

        if (hasNext) {
            if (hasPrevious) {
                return BUBBLE_CENTER;
            } else {
                return BUBBLE_BOTTOM;
            }
        } else {
            if (hasPrevious) {
                return BUBBLE_TOP;
            } else {
                return BUBBLE_SINGLE;
            }
        }
    }

    public boolean getAllLoaded() {
        return allLoaded;
    }

    /**
     * Adds or removes the loading row when the flag changes. On true the row is removed at
     * getItemCount(), which with the flag already set equals the old row's position; with noAnim
     * true nothing is notified, so the caller must refresh. On false the row is inserted at the
     * new last position.
     */
    public void setAllLoaded(boolean value, boolean noAnim) {
        if (allLoaded != value) {
            allLoaded = value;
            if (value) {
                if (!noAnim) {
                    notifyItemRemoved(getItemCount());
                }
            } else {
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    /**
     * TYPE_TEXT and any unknown view type fall through to TextMessageViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_MESSAGE_FROM_ME) {
            return new IncomingMessageViewHolder(layoutInflater.inflate(R.layout.item_message_to_me, parent, false));
        } else if (viewType == TYPE_MESSAGE_BY_ME) {
            return new OutgoingMessageViewHolder(layoutInflater.inflate(R.layout.item_message_by_me, parent, false));
        } else if (viewType == TYPE_TYPING_FROM) {
            return new TypingViewHolder(layoutInflater.inflate(R.layout.item_message_typing, parent, false));
        } else if (viewType == TYPE_LOADING) {
            return new LoadingViewHolder(layoutInflater.inflate(R.layout.view_feed_load_more, parent, false));
        }

        return new TextMessageViewHolder(layoutInflater.inflate(R.layout.item_message_service, parent, false));
    }

    /**
     * Full bind: typing rows bind their participant, the loading row binds nothing, and message
     * rows get their bubble shape and time-break state from the message index.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == TYPE_TYPING_FROM) {
            ((TypingViewHolder) viewHolder).bind(participants.get(position));
            return;
        } else if (position - participants.size() == messages.size()) {
            return;
        }

        Message message = messages.get(position - participants.size());
        if (message == null) {
            return;
        }

        if (getItemViewType(position) == TYPE_TEXT) {
            ((TextMessageViewHolder) viewHolder).bind(message);
        } else if (getItemViewType(position) == TYPE_MESSAGE_BY_ME) {
            ((OutgoingMessageViewHolder) viewHolder).bind(message, getBubblePosition(position - participants.size()), isTimeBreak(position - participants.size()));
        } else {
            ((IncomingMessageViewHolder) viewHolder).bind(message, getBubblePosition(position - participants.size()), isTimeBreak(position - participants.size()));
        }
    }

    /**
     * Partial bind; only the first payload present in the order open, close, balloon form, seen
     * head is handled, and open or close in a type-1 conversation fall through to the later checks
     * and possibly to a full bind through super.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.contains(PAYLOAD_OPEN) && getConversation().getType() != 1) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

            // measure(0, 0) uses an unspecified spec, so timeText reports its natural height even
            // while GONE; that height is how far the other views slide.
            messageViewHolder.timeText.measure(0, 0);
            int timeHeight = messageViewHolder.timeText.getMeasuredHeight();

            Resources resources = messageViewHolder.timeText.getContext().getResources();
            // Padding handed to measureHeightWithMargin: the message left padding plus the
            // container padding on both sides.
            int messageLeftPadding = (int) (resources.getDimension(R.dimen.messenger_message_left_padding)
                    + resources.getDimension(R.dimen.messenger_container_padding) * 2);
            final int bottomPadding = EditTextImageBinder.measureHeightWithMargin(messageViewHolder.seenText, messageLeftPadding);

            // A time label already visible, from a time break or an earlier open, needs no appear
            // animation.
            boolean needInitialAppear = messageViewHolder.timeText.getVisibility() == View.GONE;
            AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

            if (needInitialAppear) {
                messageViewHolder.timeText.setVisibility(View.VISIBLE);

                messageViewHolder.timeText.setAlpha(0);
                messageViewHolder.timeText.animate().alpha(1).setInterpolator(accelerateInterpolator).setDuration(250);

                // Neighbouring views start shifted up by the time label's height and slide to 0
                // over 250 ms, making room for it.
                messageViewHolder.messageText.setTranslationY(-timeHeight);
                messageViewHolder.messageText.animate().translationY(0).setDuration(250);

                messageViewHolder.attachmentContainer.setTranslationY(-timeHeight);
                messageViewHolder.attachmentContainer.animate().translationY(0).setDuration(250);

                if (messageViewHolder instanceof IncomingMessageViewHolder) {
                    ((IncomingMessageViewHolder) messageViewHolder).avatarContainer.setTranslationY(-timeHeight);
                    ((IncomingMessageViewHolder) messageViewHolder).avatarContainer.animate().translationY(0).setDuration(250);
                } else {
                    ((OutgoingMessageViewHolder) messageViewHolder).unsentIcon.setTranslationY(-timeHeight);
                    ((OutgoingMessageViewHolder) messageViewHolder).unsentIcon.animate().translationY(0).setDuration(250);
                }
            }

            Message message = messages.get(position - participants.size());
            // Unsent messages never get the seen label here.
            if (messageViewHolder.seenText.getVisibility() == View.GONE && !message.isUnsent()) {
                // expanded message doesn't have "Seen" so we show it along with timeText
                messageViewHolder.seenText.setVisibility(View.VISIBLE);

                messageViewHolder.seenText.setAlpha(0);
                messageViewHolder.seenText.animate().alpha(1).setInterpolator(accelerateInterpolator).setDuration(250);

                messageViewHolder.seenText.animate().translationY(0).setDuration(250);

                // Seen heads start higher by bottomPadding, measured from seenText, plus the time
                // height when the time label also just appeared.
                messageViewHolder.seenHeads.setTranslationY(-bottomPadding - (needInitialAppear ? timeHeight : 0));
                messageViewHolder.seenHeads.animate().translationY(0).setDuration(250);
            } else if (needInitialAppear) {
                // seenText is dynamic and only shows sometimes based on message's status and "Seen" status
                // if seenText is already shown no need to animate it
                // but if it's not appeared yet we need to animate it along with timeText
                messageViewHolder.seenText.setTranslationY(-timeHeight);
                messageViewHolder.seenText.animate().translationY(0).setDuration(250);
            }
        } else if (payloads.contains(PAYLOAD_CLOSE) && getConversation().getType() != 1) {
            // Other row types have no time or seen views to collapse.
            if (!(holder instanceof MessageViewHolder)) {
                return;
            }
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            int messageIndex = position - participants.size();
            // Restores the seen label to what the message's state calls for.
            int seenStatus = messageViewHolder.getSeenVisibility(messages.get(messageIndex));

            messageViewHolder.seenText.setVisibility(seenStatus);

            // True when the message has no time break, meaning its time label should collapse;
            // messages at a break keep theirs.
            boolean hasTimeBreak = !isTimeBreak(messageIndex);
            // Heights come from the last measure, since the views are hidden or shrunk right
            // after.
            int timeHeight = messageViewHolder.timeText.getMeasuredHeight();
            int seenHeight = messageViewHolder.seenText.getMeasuredHeight();

            if (hasTimeBreak) {
                messageViewHolder.timeText.setVisibility(View.GONE);
                // The message text's offset shrinks from the time height to 0 in place of the
                // hidden label, and the bubble shape is reapplied once the animation ends.
                final ValueAnimator animator = animateHeight(messageViewHolder.messageText, timeHeight, 0);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        messageViewHolder.setHighlighted(getBubblePosition(messageIndex), isTimeBreak(messageIndex));
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                if (messageViewHolder instanceof OutgoingMessageViewHolder) {
                    animateHeight(((OutgoingMessageViewHolder) messageViewHolder).unsentIcon, timeHeight / 2, 0);
                }
            }
            // Seen heads collapse only in group conversations, from the seen label's height to 0.
            if (conversation.isGroup()) {
                animateHeight(messageViewHolder.seenHeads, seenHeight, 0);
            }
        } else if (payloads.contains(PAYLOAD_CHANGE_BALLOON_FORM)) {
            // Re-applies the background and time-label visibility after a neighbour changed.
            if (holder instanceof MessageViewHolder) {
                ((MessageViewHolder) holder).setHighlighted(getBubblePosition(position - participants.size()), isTimeBreak(position - participants.size()));
            }
        } else if (payloads.contains(PAYLOAD_ADD_SEEN_HEAD)) {
            // Refreshes seen heads after the conversation's seen ids changed.
            if (holder instanceof MessageViewHolder) {
                ((MessageViewHolder) holder).updateSeenStatus(messages.get(position - participants.size()), conversation, currentUserId);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Animates from startHeight to endHeight over 250 ms, passing each value as the third argument
     * of EditTextImageBinder.setMargins. The start value is applied before starting so the first
     * frame already uses it; the started animator is returned so callers can add listeners.
     */
    private ValueAnimator animateHeight(View theView, int startHeight, int endHeight) {
        EditTextImageBinder.setMargins(theView, 0, startHeight, -1, 0);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        valueAnimator.setDuration(250);
        valueAnimator.addUpdateListener(animation -> {
            EditTextImageBinder.setMargins(theView, 0, (Integer) animation.getAnimatedValue(), -1, 0);
        });
        valueAnimator.start();
        return valueAnimator;
    }

    /**
     * Typing rows come first, then messages, then the loading row at messageIndex ==
     * messages.size(); message type 1 is a text row whatever its sender, and other messages split
     * on whether currentUserId sent them.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < participants.size()) {
            return TYPE_TYPING_FROM;
        }

        int messageIndex = position - participants.size();
        if (messageIndex == messages.size()) {
            return TYPE_LOADING;
        }

        Message message = messages.get(messageIndex);

        if (message.getType() == 1) {
            return TYPE_TEXT;
        }
        if (message.getUserId() == currentUserId) {
            return TYPE_MESSAGE_BY_ME;
        } else {
            return TYPE_MESSAGE_FROM_ME;
        }
    }

    /**
     * Example: 2 typing participants, 5 messages and allLoaded false give 5 + 2 + 1 = 8; an empty
     * message list never adds the loading row.
     */
    @Override
    public int getItemCount() {
        return (conversation != null ? (messages.size() + participants.size() + (allLoaded || messages.size() == 0 ? 0 : 1)) : 0);
    }

    /**
     * Typing rows use the negated user id, the loading row 0 and messages the hash of their local
     * id, so a message keeps its id when inserts move it.
     */
    @Override
    public long getItemId(int position) {
        if (position < participants.size()) {
            return -participants.get(position).getUserId();
        } else if (position == messages.size() + participants.size()) {
            return 0;
        }
        return messages.get(position - participants.size()).getLocalId().hashCode();
    }

    /**
     * Row for messages sent by other users, with their avatar.
     */
    class IncomingMessageViewHolder extends MessageViewHolder {
        AvatarDraweeView avatar;
        ViewGroup avatarContainer;

        IncomingMessageViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.icon_avatar);
            avatarContainer = itemView.findViewById(R.id.avatar_container);
        }

        /**
         * Incoming rows never show the seen label, so PAYLOAD_CLOSE keeps it hidden.
         */
        @Override
        public int getSeenVisibility(Message message) {
            return View.GONE;
        }

        /**
         * The avatar shows only on BUBBLE_SINGLE and BUBBLE_BOTTOM, so each run of joined messages
         * carries one avatar; the top and bottom spaces open only at run edges.
         */
        @Override
        public void setHighlighted(int bubblePosition, boolean hasTimeBreak) {
            if (bubblePosition == BUBBLE_SINGLE) {
                topSpace.setVisibility(View.VISIBLE);
                bottomSpace.setVisibility(View.VISIBLE);
                avatar.setVisibility(View.VISIBLE);
                messageText.setBackgroundResource(R.drawable.message_baloon);
            } else if (bubblePosition == BUBBLE_TOP) {
                topSpace.setVisibility(View.VISIBLE);
                bottomSpace.setVisibility(View.GONE);
                messageText.setBackgroundResource(R.drawable.message_baloon_tome_top);
                avatar.setVisibility(View.GONE);
            } else if (bubblePosition == BUBBLE_CENTER) {
                topSpace.setVisibility(View.GONE);
                bottomSpace.setVisibility(View.GONE);
                messageText.setBackgroundResource(R.drawable.message_baloon_tome_center);
                avatar.setVisibility(View.GONE);
            } else if (bubblePosition == BUBBLE_BOTTOM) {
                topSpace.setVisibility(View.GONE);
                bottomSpace.setVisibility(View.VISIBLE);
                messageText.setBackgroundResource(R.drawable.message_baloon_tome_bottom);
                avatar.setVisibility(View.VISIBLE);
            }
            timeText.setVisibility(hasTimeBreak ? View.VISIBLE : View.GONE);
        }

        public void bind(Message message, int bubblePosition, boolean hasTimeBreak) {
            super.bind(message, bubblePosition, hasTimeBreak, conversation, currentUserId);

            if (conversation != null) {
                Participant participant = conversation.getUser(message.getUserId());
                if (participant != null) {
                    avatar.setUser(participant);
                    avatar.setImageURI(participant.getAvatarUrl());
                }
                // Set even when participant is null, which is then passed to onUserClick.
                avatar.setOnClickListener(view -> actionListener.onUserClick(participant));
            }

            messageText.setOnLongClickListener(view -> showMessageMenu(view, message));

            // Clearing the marker on a full bind means the next tap on this message opens it
            // rather than sending PAYLOAD_CLOSE.
            if (message.getLocalId().equals(openMessageLocalId)) {
                openMessageLocalId = "";
            }
        }

        @Override
        protected void onMessageClicked(Message message) {
            toggleOpenMessage(message);
        }
    }

    /**
     * Row for the current user's messages, with an unsent indicator.
     */
    class OutgoingMessageViewHolder extends MessageViewHolder {
        ImageView unsentIcon;

        OutgoingMessageViewHolder(View itemView) {
            super(itemView);
            unsentIcon = itemView.findViewById(R.id.info_icon);
        }

        /**
         * In one-to-one conversations the seen label shows only on the message whose id equals the
         * last seen id of the first participant other than the current user; group conversations
         * never show it.
         */
        @Override
        public int getSeenVisibility(Message message) {
            if (conversation.isGroup()) {
                return View.GONE;
            }
            List<Participant> participants = conversation.getParticipantsExcept(currentUserId);
            if (participants.size() > 0) {
                return message.getId().equals(participants.get(0).getLastSeenMessageId()) ? View.VISIBLE : View.GONE;
            }
            return View.GONE;
        }

        @Override
        public void setHighlighted(int bubblePosition, boolean hasTimeBreak) {
            if (bubblePosition == BUBBLE_SINGLE) {
                topSpace.setVisibility(View.VISIBLE);
                bottomSpace.setVisibility(View.VISIBLE);
                messageText.setBackgroundResource(R.drawable.message_baloon_my);
            } else if (bubblePosition == BUBBLE_TOP) {
                topSpace.setVisibility(View.VISIBLE);
                bottomSpace.setVisibility(View.GONE);
                messageText.setBackgroundResource(R.drawable.message_baloon_my_top);
            } else if (bubblePosition == BUBBLE_CENTER) {
                topSpace.setVisibility(View.GONE);
                bottomSpace.setVisibility(View.GONE);
                messageText.setBackgroundResource(R.drawable.message_baloon_my_center);
            } else if (bubblePosition == BUBBLE_BOTTOM) {
                topSpace.setVisibility(View.GONE);
                bottomSpace.setVisibility(View.VISIBLE);
                messageText.setBackgroundResource(R.drawable.message_baloon_my_bottom);
            }

            // Each shape is tinted with the theme's colorPrimaryAlternative; SRC_IN keeps the
            // drawable's shape and replaces its colour.
            messageText.getBackground().setColorFilter(ColorUtils.resolveThemeColor(
                    messageText.getContext(), R.attr.colorPrimaryAlternative),
                    PorterDuff.Mode.SRC_IN);

            timeText.setVisibility(hasTimeBreak ? View.VISIBLE : View.GONE);
        }

        public void bind(Message message, int bubblePosition, boolean hasTimeBreak) {
            super.bind(message, bubblePosition, hasTimeBreak, conversation, currentUserId);

            messageText.setOnLongClickListener(view -> showMessageMenu(view, message));

            if (message.getLocalId().equals(openMessageLocalId)) {
                openMessageLocalId = "";
            }

            // Unsent messages show the icon and hide the seen label; a tap on the icon goes to
            // onUnsentMessageClick.
            if (message.isUnsent()) {
                unsentIcon.setVisibility(View.VISIBLE);
                seenText.setVisibility(View.GONE);
            } else {
                unsentIcon.setVisibility(View.GONE);
            }

            unsentIcon.setOnClickListener((view) -> actionListener.onUnsentMessageClick(message));
        }

        @Override
        protected void onMessageClicked(Message message) {
            toggleOpenMessage(message);
        }
    }

    /**
     * Callbacks for avatar and unsent-icon taps; it must be set before such taps, since the click
     * handlers call it without a null check.
     */
    public interface MessageActionListener {
        void onUserClick(IUserItem userItem);

        void onUnsentMessageClick(Message message);
    }

    /**
     * Removes all typing rows in one range from position 0.
     */
    public void clearParticipants() {
        int removedCount = participants.size();
        if (removedCount > 0) {
            participants.clear();
            notifyItemRangeRemoved(0, removedCount);
        }
    }

    /**
     * Returns the live list, which later merges may mutate or replace.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void refreshInternalMessages() {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).isInternal()) {
                notifyItemChanged(participants.size() + i);
            }
        }
    }

    /**
     * Records the participant's new last seen id in the conversation, then rebinds the new and old
     * seen messages with PAYLOAD_ADD_SEEN_HEAD. The scan returns at the old seen message, so the
     * new one is refreshed only at the same or a lower index. The new last seen id must not be
     * null.
     */
    public void updateSeen(Participant newParticipant, String oldSeenId) {
        if (conversation != null) {
            conversation.updateLastSeenMessageId(newParticipant.getUserId(), newParticipant.getLastSeenMessageId());
            for (int i = 0; i < messages.size(); i++) {
                if (newParticipant.getLastSeenMessageId().equals(messages.get(i).getId())) {
                    notifyItemChanged(participants.size() + i, PAYLOAD_ADD_SEEN_HEAD);
                }
                if (oldSeenId != null && oldSeenId.equals(messages.get(i).getId())) {
                    notifyItemChanged(i + participants.size(), PAYLOAD_ADD_SEEN_HEAD);
                    return;
                }
            }
        }
    }

    public void setActionListener(MessageActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Row for a typing participant; its image animates when the drawable is Animatable.
     */
    class TypingViewHolder extends RecyclerView.ViewHolder {
        ImageView typingImage;
        AvatarDraweeView avatar;

        TypingViewHolder(View v) {
            super(v);
            typingImage = (ImageView) v.findViewById(R.id.message_typing_imageView);
            avatar = (AvatarDraweeView) v.findViewById(R.id.icon_avatar);
        }

        public void bind(Participant participant) {
            Drawable drawable = typingImage.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }

            avatar.setUser(participant);
            avatar.setImageURI(participant.getAvatarUrl());

            avatar.setOnClickListener((view) -> actionListener.onUserClick(participant));
        }
    }

    /**
     * Row for type-1 messages; LinkMovementMethod makes links in the formatted text clickable.
     */
    class TextMessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;

        TextMessageViewHolder(View v) {
            super(v);
            messageText = v.findViewById(R.id.message_text);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        public void bind(Message message) {
            messageText.setText(TextFormatter.format(messageText.getContext(), message.getText(), true));
        }
    }
}
