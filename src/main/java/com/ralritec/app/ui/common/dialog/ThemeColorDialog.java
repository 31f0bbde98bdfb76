/*
 * Shows theme colors in a four-column grid and passes the chosen one to a listener, which is
 * either the parent fragment, if it implements the interface, or one given through
 * setColorListener. onCreate builds the adapter with the saved theme preselected and this dialog
 * as its listener, and onCreateView attaches it. When the dialog is rebuilt from saved state,
 * onStart turns off its window animation.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.settings.ThemeAdapter;

public class ThemeColorDialog extends AppDialog implements ThemeAdapter.OnThemeSelectedListener, View.OnClickListener {

    private ThemeAdapter.OnThemeSelectedListener colorListener;
    private ThemeAdapter adapter;
    /**
     * True when onCreate received saved state, meaning the dialog is being recreated rather than
     * opened fresh.
     */
    private boolean wasRestored;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the cancel button is wired here; this class does not dismiss itself when a
            // theme is picked.
            case R.id.cancel_button:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ThemeAdapter();
        adapter.setSelectedTheme(getApp().getSettings().getSelectedTheme());
        adapter.setListener(this);

        // Set during onCreate, so it replaces any listener set earlier, and a later
        // setColorListener call replaces it in turn.
        if (getParentFragment() instanceof ThemeAdapter.OnThemeSelectedListener) {
            setColorListener((ThemeAdapter.OnThemeSelectedListener) getParentFragment());
        }

        // Kept for onStart, which runs after the dialog window exists.
        wasRestored = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_theme_color, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // skip the window animation when recreated from saved state
        if (wasRestored) {
            Dialog dialog = getDialog();

            // The dialog or its window can be null, so both are checked before the animation is
            // changed.
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
            }
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        // Only the title is added on top of the base dialog.
        Dialog dialog = super.createDialog(savedInstanceState);

        dialog.setTitle(R.string.dialog_title_theme_color_picker);

        return dialog;
    }

    /**
     * Needs a listener, either the parent fragment or one passed to setColorListener. Without one
     * the selection is ignored.
     */
    @Override
    public void onThemeSelected(int theme, String color) {
        if (colorListener != null) {
            colorListener.onThemeSelected(theme, color);
        }
    }

    public void setColorListener(ThemeAdapter.OnThemeSelectedListener colorListener) {
        this.colorListener = colorListener;
    }
}
