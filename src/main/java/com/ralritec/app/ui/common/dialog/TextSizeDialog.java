/*
 * Lets the user pick a text size from a fixed list by dragging a seek bar or tapping smaller and
 * larger buttons, and shows each option's name drawn at its own size. onCreate loads the names and
 * values arrays and finds the starting index from the saved setting or an override. bindViews,
 * which needs those arrays, then sizes the seek bar and applies that index. Every move to a new
 * index sends the size value to the listener right away, not when OK is pressed.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;

public class TextSizeDialog extends AppInputDialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private SeekBar seekBar;
    private TextView sizeNameView;
    private ImageButton smallerButton;
    private ImageButton largerButton;

    /**
     * Parallel arrays from resources; index i in each describes the same option.
     */
    private String[] sizeNames;
    private int[] sizeValues;

    private TextSizeListener listener;
    /**
     * Seek bar position of the current size; it stays 1 when the current size matches none of the
     * values.
     */
    private int currentIndex = 1;
    /**
     * Default resource ids; setSizeOptions must be called before onCreate, which is where they are
     * read.
     */
    private int valuesResId = R.array.font_size_values_sp;
    private int namesResId = R.array.font_size_names;

    /**
     * Overrides the text size taken from the settings when not -1.
     */
    private int selectedSize = -1;

    public void setListener (TextSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before onCreate, which is where it replaces the size from the settings.
     */
    public void setSelectedSize(int value) {
        this.selectedSize = value;
    }

    public void setSizeOptions(int valuesResId, int namesResId) {
        this.valuesResId = valuesResId;
        this.namesResId = namesResId;
    }

    @Override
    protected void bindViews(Dialog dialog) {
        seekBar = (SeekBar) dialog.findViewById(R.id.seek_bar);
        sizeNameView = (TextView) dialog.findViewById(R.id.font_size_name);
        smallerButton = (ImageButton) dialog.findViewById(R.id.make_smaller_button);
        largerButton = (ImageButton) dialog.findViewById(R.id.make_larger_button);

        // One seek bar step per option, ranging from 0 to the count minus 1.
        this.seekBar.setMax(sizeNames.length-1);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.seekBar.setProgress(this.currentIndex);
        // Called directly so the label and button states are set even when setProgress fires no
        // change; currentIndex already equals the progress here, so the listener is not notified.
        onProgressChanged(this.seekBar, currentIndex, false);

        this.smallerButton.setOnClickListener(this);
        this.largerButton.setOnClickListener(this);

        this.smallerButton.getDrawable().setColorFilter(
            ColorUtils.resolveThemeColor(getContext(), R.attr.textColorPrimaryColored),
            PorterDuff.Mode.SRC_IN
        );

        this.largerButton.getDrawable().setColorFilter(
            ColorUtils.resolveThemeColor(getContext(), R.attr.textColorPrimaryColored),
            PorterDuff.Mode.SRC_IN
        );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.make_larger_button:
                // Each button moves one step and stops at the ends of the range.
                if (seekBar.getProgress() < seekBar.getMax()) {
                    seekBar.setProgress(seekBar.getProgress() + 1);
                }
                break;
            case R.id.make_smaller_button:
                if (seekBar.getProgress() > 0) {
                    seekBar.setProgress(seekBar.getProgress() - 1);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPositiveButton(R.string.action_ok);
        this.setTitleRes(R.string.menu_title_text_size);
        this.sizeNames = getResources().getStringArray(namesResId);
        this.sizeValues = getResources().getIntArray(valuesResId);

        int currentSize = getApp().getSettings().getTextSize();

        if (selectedSize != -1) {
            currentSize = selectedSize;
        }

        // find index of current size from its value
        for (int i = 0; i < sizeValues.length; i++) {
            if (sizeValues[i] == currentSize) {
                this.currentIndex = i;
                break;
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_text_size;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // sizeValues is read at the same index, so it needs at least as many entries as sizeNames.
        if (progress < sizeNames.length) {
            sizeNameView.setText(sizeNames[progress]);
            sizeNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeValues[progress]);

            // Notifies only on a real index change: with values {12, 14, 16}, a move from 1 to 2
            // sends 16.
            if (currentIndex != progress && listener != null) {
                listener.onTextSizeChanged(sizeValues[progress]);
            }
        }

        largerButton.setEnabled(progress < seekBar.getMax());
        smallerButton.setEnabled(progress > 0);

        // A disabled button is drawn at half opacity.
        largerButton.setAlpha(largerButton.isEnabled() ? 1.f : 0.5f);
        smallerButton.setAlpha(!smallerButton.isEnabled() ? 0.5f : 1.f);

        // Assigned last so the check above compares against the previous index.
        currentIndex = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public interface TextSizeListener {
        void onTextSizeChanged(int size);
    }

}
