/*
 * Shows a fixed list of color themes as circular swatches in a RecyclerView. Tapping a swatch
 * marks it as selected, rebinds every row so only that one shows a check mark, and passes its
 * style resource and name to the listener. The list order also serves outside the adapter:
 * indexOfTheme maps a stored theme name to a position that matches the order of a parallel names
 * array.
 */
package com.ralritec.app.ui.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.RoundedColorDrawable;
import com.ralritec.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    /**
     * Name of the theme that shows the check mark. bind compares it with Theme.name.
     */
    private String selectedCode;
    private List<Theme> themes;
    private OnThemeSelectedListener listener;

    public ThemeAdapter(){
        themes = new ArrayList<>();
        // The insertion order fixes the positions returned by indexOfTheme. Each color is the ARGB
        // value used for the swatch.
        themes.add(new Theme(R.style.AppTheme_Default, "AppTheme.Default", 0xFF607D8B, "Default"));
        themes.add(new Theme(R.style.AppTheme_Indigo, "AppTheme.Indigo", 0xFF3F51B5, "Indigo"));
        themes.add(new Theme(R.style.AppTheme_Green, "AppTheme.Green", 0xFF4CAF50, "Green"));
        themes.add(new Theme(R.style.AppTheme_Pink, "AppTheme.Pink", 0xFFE91E63, "Pink"));
        themes.add(new Theme(R.style.AppTheme_Cyan, "AppTheme.Cyan", 0xFF00BCD4, "Cyan"));
        themes.add(new Theme(R.style.AppTheme_DeepPurple, "AppTheme.DeepPurple", 0xFF673AB7, "Purple"));
        themes.add(new Theme(R.style.AppTheme_Orange, "AppTheme.Orange", 0xFFFF5722, "Orange"));
        themes.add(new Theme(R.style.AppTheme_Blue, "AppTheme.Blue", 0xFF2196F3, "Blue"));
    }

    /**
     * Linear scan by name. An unknown or null name returns 0, the first theme.
     */
    public int indexOfTheme(String value){
        for(int i = 0; i < themes.size(); ++i){
            if(themes.get(i).name.equals(value)){
                return i;
            }
        }

        return 0;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ThemeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_theme_selector_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ThemeViewHolder holder, int position) {
        holder.bind(themes.get(position));
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    public void setListener(OnThemeSelectedListener listener){
        this.listener = listener;
    }

    public void setSelectedTheme(String theme){
        selectedCode = theme;
        // Rebinds every row, which clears the check mark from the previously selected swatch.
        notifyDataSetChanged();
    }

    public static class Theme{
        int styleRes;
        String name;
        int color;

        public Theme(int styleRes, String name, int color, String debugName){
            this.styleRes = styleRes;
            this.name = name;
            this.color = color;
        }
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView circleView;
        private Theme theme;


        public ThemeViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            circleView = itemView.findViewById(R.id.theme_circle);
        }

        public void bind(Theme theme) {
            this.theme = theme;

            // Resource 0 clears the image, so unselected swatches show only their colored circle.
            int iconRes = theme.name.equals(selectedCode) ? R.drawable.ic_done_white_24dp : 0;
            circleView.setImageResource(iconRes);

            RoundedColorDrawable background = new RoundedColorDrawable(theme.color);
            background.setCircle(true);
            circleView.setBackground(background);
        }

        @Override
        public void onClick(View v) {
            // The selection is updated before the listener runs. The listener is called without a
            // null check, so setListener must be called before any row can be tapped.
            setSelectedTheme(theme.name);
            listener.onThemeSelected(theme.styleRes, theme.name);
        }
    }

    public interface OnThemeSelectedListener{
        void onThemeSelected(int themeId, String themeName);
    }
}
