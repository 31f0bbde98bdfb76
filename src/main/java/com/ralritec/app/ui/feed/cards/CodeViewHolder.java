/*
 * Shows a code feed item: its language label and a single code text, chosen between the source and
 * JS versions, with voting enabled through the base holder.
 */
package com.ralritec.app.ui.feed.cards;

import android.view.View;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.core.models.FeedItem;

public class CodeViewHolder extends FeedItemViewHolder {
    private TextView languageView;
    private TextView codeView;

    public CodeViewHolder(View itemView, FeedActions actions) {
        super(itemView, actions);

        languageView = (TextView) itemView.findViewById(R.id.item_language);
        codeView = (TextView) itemView.findViewById(R.id.feed_code);
    }

    @Override
    public void bind(FeedItem item) {
        super.bind(item);

        // Hands the code object to the inherited voteHelper; enableVotes below opts this card into
        // votes.
        voteHelper.setVotable(item.getCode());

        languageView.setText(item.getCode().getLanguage());

        String sourceCode = item.getCode().getSourceCode();
        String jsCode = item.getCode().getJsCode();

        // If both exist and jsCode is at least as long as the source, use jsCode
        String code;
        // For example, a 120-character source with a 150-character jsCode shows jsCode. A null or
        // shorter jsCode shows the source, which may itself be null and then leaves the view
        // blank.
        if (sourceCode != null && jsCode != null && jsCode.length() >= sourceCode.length()) {
            code = jsCode;
        } else {
            code = sourceCode;
        }

        codeView.setText(code);
    }

    @Override
    protected boolean enableVotes() {
        return true;
    }
}
