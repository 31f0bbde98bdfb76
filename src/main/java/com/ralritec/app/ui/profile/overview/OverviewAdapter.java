/*
 * Lists IconnedActionableListItem entries in an AdapterView, each as an icon, a text and an
 * optional info line, all taken from resource ids on the item. Until setItems is called the list
 * is null and getCount reports zero.
 */
package com.ralritec.app.ui.profile.overview;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.profile.IconnedActionableListItem;

import java.util.List;

public class OverviewAdapter extends BaseAdapter {

    private List<IconnedActionableListItem> items;

    public void setItems(List<IconnedActionableListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so two equal items share an id.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_overview, parent, false);
        }

        IconnedActionableListItem item = items.get(position);
        TextView text = v.findViewById(R.id.text), infoText = v.findViewById(R.id.info_text);
        ImageView icon = v.findViewById(R.id.icon);

        text.setText(item.getTextRes());
        // A tint is applied only when the item has an icon color; otherwise the drawable is shown
        // as loaded.
        Drawable d = icon.getContext().getResources().getDrawable(item.getIconRes());
        if (item.getIconColor() != null) {
            ColorUtils.tintDrawables(icon.getContext(), item.getIconColor(), d);
        }
        icon.setImageDrawable(d);
        // Only a positive resource id counts as info text. Visibility is set both ways because the
        // view may be recycled.
        if (item.getInfoTextRes() > 0) {
            infoText.setText(item.getInfoTextRes());
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }

        return v;
    }
}
