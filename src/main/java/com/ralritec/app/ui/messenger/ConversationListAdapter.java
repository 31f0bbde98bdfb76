/*
 * Lists conversations with an optional header row at the top and an optional loading row at the
 * bottom. When headerConversation is set, position 0 is the header (view type 1), the
 * conversations follow, and while loadingComplete is false a loading row (view type 2) comes last.
 * getItemCount, getItemViewType, getConversation and getItemId all apply this same layout. When a
 * holder is tapped it calls back through onHolderBound, and the adapter maps the holder's position
 * back to a conversation for the click listener.
 */
package com.ralritec.app.ui.messenger;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.common.RecyclerHolderListener;
import com.ralritec.core.models.messenger.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerHolderListener {

    private List<Conversation> conversations = new ArrayList<>();
    private OnConversationClickListener listener;
    private int currentUserId;
    /**
     * True means there is no loading row; the list starts without one.
     */
    private boolean loadingComplete = true;
    private Conversation headerConversation;

    public ConversationListAdapter(int currentUserId, OnConversationClickListener listener) {
        this.currentUserId = currentUserId;
        this.listener = listener;
        // Stable ids come from getItemId, which hashes the conversation id.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            ((ConversationRequestViewHolder) holder).bind(headerConversation, currentUserId, getItemCount());
        } else if (getItemViewType(position) == 2) {
            // The loading row has nothing to bind.
            return;
        } else {
            ((ConversationViewHolder) holder).bind(getConversation(position), currentUserId, getItemCount());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return ConversationRequestViewHolder.create(parent, this);
        } else if (viewType == 2) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new LoadingViewHolder(inflater.inflate(R.layout.view_feed_load_more, parent, false));
        } else return ConversationViewHolder.create(parent, this);
    }

    public void clearConversations() {
        conversations.clear();
        notifyDataSetChanged();
    }

    public Conversation getConversation(int position) {
        if (hasHeader()) {
            // With a header, the list index is the position minus one; for example, position 3
            // maps to conversations.get(2).
            if (position == 0) return headerConversation;
            else return conversations.get(position - 1);
        } else return conversations.get(position);
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public boolean hasHeader() {
        return headerConversation != null;
    }

    public void clearHeader() {
        if (headerConversation != null) {
            headerConversation = null;
            // Notifies only when a header existed, so two clears in a row send one removal.
            notifyItemRemoved(0);
        }
    }

    public void setConversations(List<Conversation> conversations) {
        this.conversations.clear();
        this.conversations.addAll(conversations);
        notifyDataSetChanged();
    }

    public void setHeader(Conversation header) {
        // The first header inserts row 0 and shifts every conversation down by one; replacing an
        // existing header only rebinds row 0.
        if (headerConversation == null) {
            headerConversation = header;
            notifyItemInserted(0);
        } else {
            headerConversation = header;
            notifyItemChanged(0);
        }
    }

    public void setLoadingComplete(boolean complete) {
        if (loadingComplete != complete) {
            loadingComplete = complete;
            if (loadingComplete) {
                // The count already excludes the loading row at this point, so getItemCount() is
                // the index that row occupied.
                notifyItemRemoved(getItemCount());
            } else if (conversations.size() > 0) {
                // The loading row is now counted, so its index is getItemCount() - 1; with no
                // conversations loaded, no insert is announced.
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    @Override
    public void onHolderBound(RecyclerView.ViewHolder holder) {
        // -1 is RecyclerView.NO_POSITION; a holder without a current position drops the tap.
        if (holder.getAdapterPosition() == -1) return;
        listener.onConversationClick(getConversation(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // Example: 5 conversations, a header and a pending load give 7 rows.
        return conversations.size()
                + (headerConversation == null ? 0 : 1)
                + (loadingComplete ? 0 : 1);
    }

    @Override
    public long getItemId(int position) {
        // The loading row gets the fixed id -1; every other row, the header included, uses its
        // conversation id's hash code.
        if (!loadingComplete && position == getItemCount() - 1) {
            return -1;
        } else {
            Conversation conversation = getConversation(position);
            return conversation.getId().hashCode();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header check runs first, so row 0 is the header even when it is also the last row.
        if (position == 0 && headerConversation != null) {
            return 1;
        }
        if (position == getItemCount() - 1 && !loadingComplete) {
            return 2;
        }
        // Regular conversation rows fall back to the default view type 0.
        return super.getItemViewType(position);
    }

    public interface OnConversationClickListener {
        void onConversationClick(Conversation conversation);
    }
}
