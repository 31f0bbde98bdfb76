/*
 * Flattens a list of glossary sections into a single row list in the constructor, then serves
 * header and term rows from it. The list is never changed afterwards, so showing a different
 * glossary needs a new adapter.
 */
package com.ralritec.app.ui.learn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.core.models.Glossary;
import com.ralritec.core.models.GlossaryTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a course glossary: each section's name as a header row, followed by its terms with their
 * definitions.
 */
public class GlossaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TERM = 1;

    private final LayoutInflater inflater;
    // Each row is either a section name (String) or a GlossaryTerm.
    private final List<Object> rows = new ArrayList<>();

    public GlossaryAdapter(Context context, List<Glossary> glossary) {
        inflater = LayoutInflater.from(context);
        // A null glossary leaves no rows. A section with a null or empty name adds no header, so
        // its terms follow straight on after the previous section's terms, and a null term list
        // adds nothing. For sections ("Basics", [a, b]) and ("", [c]) the rows are "Basics", a, b,
        // c.
        if (glossary != null) {
            for (Glossary section : glossary) {
                if (section.getName() != null && !section.getName().isEmpty()) {
                    rows.add(section.getName());
                }
                if (section.getTerms() != null) {
                    rows.addAll(section.getTerms());
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a GlossaryTerm counts as a header, which holds because the
        // constructor adds only names and terms.
        return rows.get(position) instanceof GlossaryTerm ? TYPE_TERM : TYPE_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_TERM) {
            return new TermHolder(inflater.inflate(R.layout.item_glossary_term, parent, false));
        }
        return new HeaderHolder(inflater.inflate(R.layout.item_glossary_header, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        // The holder class follows the view type from getItemViewType, so the casts match the row
        // at this position.
        if (holder instanceof TermHolder) {
            GlossaryTerm term = (GlossaryTerm) row;
            ((TermHolder) holder).termText.setText(term.getTerm());
            ((TermHolder) holder).definitionText.setText(term.getText());
        } else {
            ((HeaderHolder) holder).headerText.setText((String) row);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView headerText;

        HeaderHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.glossary_header_text);
        }
    }

    static class TermHolder extends RecyclerView.ViewHolder {
        final TextView termText;
        final TextView definitionText;

        TermHolder(View itemView) {
            super(itemView);
            termText = itemView.findViewById(R.id.glossary_term_text);
            definitionText = itemView.findViewById(R.id.glossary_definition_text);
        }
    }
}
