/*
 * Shows a list of collection items in a RecyclerView, using one row kind for the whole list as
 * chosen by setViewType: a detailed row (type 1) or an icon-only implementation row (any other
 * value). Callers fill the list with setItems and may supply a language-to-color map and a click
 * listener. Each holder reads the listener from the adapter at click time, so the listener can be
 * set or replaced after rows exist. The detailed row tolerates layouts that omit some text views,
 * which lets setItemLayout swap in a smaller layout.
 */
package com.ralritec.app.ui.learn;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.core.models.Collection;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the item bound to a row when that row is tapped.
     */
    public interface OnItemClickListener {

        void onItemClick(Collection.Item item);

    }

    /**
     * Detailed row. Comments, views, language, assignment and user may be null when the inflated
     * layout lacks them, but name and icon must be present because bind uses them without a check.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Last item passed to bind, read by onClick, so a click reports whatever the row currently
         * shows.
         */
        private Collection.Item item;
        private SimpleDraweeView icon;
        private TextView
                name,
                comments,
                views,
                language,
                assignment,
                user;

        public ItemViewHolder(View view) {

            super(view);

            icon = view.findViewById(R.id.item_icon);
            name = view.findViewById(R.id.item_name);
            comments = view.findViewById(R.id.item_comments);
            views = view.findViewById(R.id.item_views);

            language = view.findViewById(R.id.item_language);
            assignment = view.findViewById(R.id.item_assignment);

            user = view.findViewById(R.id.item_user);

            view.setOnClickListener(this);

        }

        /**
         * Does nothing while no listener is set on the adapter.
         */
        public void onClick(View view) {

            if(listener != null) {

                listener.onItemClick(item);

            }

        }

        public void bind(Collection.Item current) {

            item = current;

            name.setText(item.getName());

            if(item.getIconUrl() != null) {

                icon.setImageURI(item.getIconUrl());

            } else {

                icon.setImageResource(R.drawable.ic_user_lesson_def_star);

            }

            // Icon background priority: the item's explicit color string, then a language color
            // from the map, then the theme fallback for unknown languages; with no map at all the
            // background is cleared to 0 (transparent).
            String color = item.getColor();

            if(color != null) {

                // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so
                // an item's color must be a valid color string.
                icon.setBackgroundColor(Color.parseColor(item.getColor()));

            } else if(languageColors != null) {

                // The lookup uses the lower-cased language, so map keys must be lower case; a
                // missing language or key leaves res null and triggers the fallback below.
                Integer res = item.getLanguage() == null ? null : languageColors.get(item.getLanguage().toLowerCase());

                if(res == null) {

                    res = ContextCompat.getColor(icon.getContext(), R.color.code_extension_background);

                }

                icon.setBackgroundColor(res);

            } else {

                icon.setBackgroundColor(0);

            }

            if(comments != null) {

                comments.setText(Integer.toString(item.getComments()));
                // Tints the left compound drawable (index 0) with the theme icon color, so the
                // layout must define one there.
                ColorUtils.tintDrawablesLegacy(comments.getContext(), R.attr.iconColor, comments.getCompoundDrawables()[0]);

            }

            if(views != null) {

                // view counts are shown only for user lessons
                if(item.getItemType() == 2) {

                    views.setText(StringUtils.formatCompact(item.getViewCount(), false));
                    ColorUtils.tintDrawablesLegacy(views.getContext(), R.attr.iconColor, views.getCompoundDrawables()[0]);

                    views.setVisibility(View.VISIBLE);

                } else {

                    views.setVisibility(View.GONE);

                }

            }

            if (user != null) {

                user.setText(BadgeUtils.getBadgedName(user.getContext(), item.getUserName(), item.getBadge()));

            }

            if (language != null) {

                // The name gets two lines when the language label is shown and three when it is
                // hidden; both branches set it because holders are reused across items.
                if (item.getLanguage() != null) {

                    language.setText(item.getLanguage());
                    language.setVisibility(View.VISIBLE);
                    name.setMaxLines(2);

                } else {

                    language.setVisibility(View.GONE);
                    name.setMaxLines(3);

                }

            }

            if (assignment != null) {

                // The assignment marker shows only for items whose type is 1.
                assignment.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);

            }

        }

    }

    /**
     * Icon-only row; bind passes the icon URL straight to the view without the placeholder
     * fallback used by the detailed row.
     */
    public class ImplementationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Collection.Item item;
        private SimpleDraweeView icon;

        public ImplementationViewHolder(View view) {

            super(view);

            icon = view.findViewById(R.id.item_icon);

            view.setOnClickListener(this);

        }

        public void onClick(View view) {

            if(listener != null) {

                listener.onItemClick(item);

            }

        }

        public void bind(Collection.Item current) {

            item = current;
            icon.setImageURI(item.getIconUrl());

        }

    }

    /**
     * Adapter-owned list; setItems replaces its contents, so later changes to the caller's list do
     * not reach the adapter.
     */
    private ArrayList<Collection.Item> items = new ArrayList<>();
    /**
     * viewType applies to every position; itemLayout is used only for type 1 rows.
     */
    private int viewType = 1, itemLayout = R.layout.view_collection_item;
    private OnItemClickListener listener;
    private HashMap<String, Integer> languageColors;

    public CollectionAdapter() {
    }

    /**
     * Wraps an already inflated view in a detailed holder outside onCreateViewHolder.
     */
    public ItemViewHolder createItemViewHolder(View view) {

        return new ItemViewHolder(view);

    }

    public void setLanguageColors(HashMap<String, Integer> languageColors) {

        this.languageColors = languageColors;

    }

    public void setItems(List<Collection.Item> collection) {

        items.clear();
        items.addAll(collection);

        notifyDataSetChanged();

    }

    public void setOnItemClickListener(OnItemClickListener listener) {

        this.listener = listener;

    }

    /**
     * Changing the row kind refreshes the whole list so rows are rebound with holders of the new
     * kind.
     */
    public void setViewType(int viewType) {

        this.viewType = viewType;
        notifyDataSetChanged();

    }

    /**
     * Triggers no refresh, and existing holders keep their layout, so it affects only holders
     * inflated later; set it before rows are first created.
     */
    public void setItemLayout(int id) {

        itemLayout = id;

    }

    public int getItemCount() {

        return items.size();

    }

    /**
     * All positions share one view type, so holder kinds never mix within the list.
     */
    public int getItemViewType(int position) {

        return viewType;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof ItemViewHolder) {

            ((ItemViewHolder)holder).bind(items.get(position));

        } else if(holder instanceof ImplementationViewHolder) {

            ((ImplementationViewHolder)holder).bind(items.get(position));

        }

    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 inflates the configurable itemLayout; every other value falls through to the
        // implementation layout.
        if(viewType == 1) {

            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new ItemViewHolder(view);

        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_collection_item_implementation, parent, false);
        return new ImplementationViewHolder(view);

    }

}
