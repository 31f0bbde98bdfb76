/*
 * Adapter for the goal level picker. It shows each level as a title, a value formatted from a
 * string resource and a radio button, and it checks only the row at selectedIndex, so -1 leaves
 * every row unchecked.
 */
package com.ralritec.app.ui.goals;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralritec.R;

import java.util.ArrayList;

public class GoalLevelAdapter extends BaseAdapter {

    private ArrayList<Pair<String, Integer>> levels;
    private int selectedIndex;

    public GoalLevelAdapter(ArrayList<Pair<String, Integer>> levels, int selectedIndex) {
        this.levels = levels;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public Object getItem(int i) {
        return levels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is the level's minute value, not its position.
        return levels.get(i).second;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row view is reused as is; every field is set again below, so no stale text or
        // check state is carried over.
        if(view == null){
            view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.item_daily_goal_level, viewGroup, false);
        }

        TextView titleTextView = view.findViewById(R.id.daily_goal_level_title_text_view);
        titleTextView.setText(levels.get(i).first);

        TextView valueTextView = view.findViewById(R.id.daily_goal_level_value_text_view);
        valueTextView.setText(String.format(
                view.getContext().getResources().getString(R.string.daily_goal_level_value_placeholder),
                levels.get(i).second
        ));

        RadioButton radioButton = view.findViewById(R.id.daily_goal_level_radio_button);

        radioButton.setChecked(i == selectedIndex);

        return view;
    }
}
