package com.ralritec.app.ui.messenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.ui.common.RecyclerHolderListener;
import com.ralritec.core.models.messenger.Conversation;

public class ConversationRequestViewHolder extends ConversationViewHolder {

    private RecyclerHolderListener listener;
    TextView sectionTitle;

    private ConversationRequestViewHolder(View itemView, RecyclerHolderListener listener) {
        super(itemView, listener);
        sectionTitle = itemView.findViewById(R.id.section_your_conversations_text_view);
        this.listener = listener;
        // Registers this holder as the row's click handler, so a tap anywhere on the item reaches
        // onClick below.
        itemView.setOnClickListener(this);
    }

    public static ConversationRequestViewHolder create(ViewGroup parent, RecyclerHolderListener listener) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation_request, parent, false);
        return new ConversationRequestViewHolder(v, listener);
    }

    @Override
    public void bind(Conversation conversation, int position, int userId) {
        super.bind(conversation, position, userId);
        // INVISIBLE rather than GONE keeps the divider's space in the layout while hiding it.
        divider.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Forwards the click by handing this holder to the listener's onHolderBound.
        listener.onHolderBound(this);
    }
}
