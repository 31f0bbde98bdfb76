/*
 * Shows a horizontally scrolling strip of formatting buttons and reports each click to one
 * listener. initView sizes the buttons from 50dp and builds the single row from a string-array
 * resource, keeping each button in buttons in array order. updateForSelection then reads the
 * selection of a LessonEditText and enables or selects the buttons at indices 0 to 4, so the array
 * must hold at least five labels in the matching order.
 */
package com.ralritec.app.views.playground;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralritec.R;

import java.util.ArrayList;

public class LessonKeyboardView extends HorizontalScrollView implements View.OnClickListener {

    /**
     * Button height and base width in pixels: 50dp converted for the display density.
     */
    private int buttonHeight;
    /**
     * Receives every button click; onClick calls it directly, so a click before setListener throws
     * NullPointerException.
     */
    private OnKeyClickListener listener;
    /**
     * Buttons in string-array order; the indices 0 to 4 used elsewhere refer to this order.
     */
    ArrayList<Button> buttons = new ArrayList<Button>(5);

    public LessonKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    /**
     * HorizontalScrollView accepts only one direct child, so this row can be added only once; each
     * entry of the array becomes one button.
     */
    private void addButtonRow(int buttonsArrayId) {
        String[] rows = getContext().getResources().getStringArray(buttonsArrayId);
        LinearLayout.LayoutParams params;

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);

        row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        row.setBaselineAligned(false);

        SpannableString styledButtonText;

        for (String rowText : rows) {
            Button b = new Button(getContext(), null, R.attr.borderlessButtonStyle);
            b.setBackgroundResource(R.drawable.selectable_button_background);

            // adjust width of buttons depending on length of text
            int width;
            // Example: at 2x density buttonHeight is 100 px, so a label of 6 or more characters
            // gets 200, 4 or 5 characters get 150, and up to 3 get 100.
            if (rowText.length() > 5) {
                width = buttonHeight * 2;
            }
            else if (rowText.length() > 3) {
                width = (int)(buttonHeight * 1.5);
            }
            else {
                width = buttonHeight;
            }

            params = new LinearLayout.LayoutParams(width, buttonHeight);
            b.setLayoutParams(params);
            b.setGravity(Gravity.CENTER);

            // Style italic and bold buttons
            if (rowText.equals("B") || rowText.equals("I")) {
                styledButtonText = new SpannableString(rowText);
                styledButtonText.setSpan(new StyleSpan(rowText.equals("B") ? Typeface.BOLD : Typeface.ITALIC), 0, styledButtonText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                b.setText(styledButtonText);
            }
            else {
                b.setText(rowText);
            }

            // Labels longer than two characters use 12sp instead of 16sp to fit.
            b.setTextSize(rowText.length() > 2 ? 12 : 16);
            b.setOnClickListener(this);
            buttons.add(b);

            row.addView(b);
        }
        this.addView(row);
    }

    /**
     * Used for a selection with no format inside: button 4 stays enabled when size 3, 4 or 5 is at
     * the selection, is disabled when hasSizeInSelection is true, and is enabled otherwise;
     * buttons 2 and 3 are enabled and marked selected from styles 1 and 2.
     */
    private void updateButtonStates(LessonEditText editText) {
        if (editText.hasSizeAtSelection(3)
                || editText.hasSizeAtSelection(4)
                || editText.hasSizeAtSelection(5)) {
            buttons.get(4).setEnabled(true);
        }
        else if (editText.hasSizeInSelection()) {
            buttons.get(4).setEnabled(false);
        }
        else {
            buttons.get(4).setEnabled(true);
        }

        buttons.get(2).setEnabled(true);
        buttons.get(3).setEnabled(true);

        buttons.get(2).setSelected(editText.hasStyleAtSelection(1));
        buttons.get(3).setSelected(editText.hasStyleAtSelection(2));
    }

    private void initView(Context context) {
        buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
        this.setMinimumHeight(buttonHeight);

        addFormattingButtons();
    }

    private void addFormattingButtons() {
        addButtonRow(R.array.autocomplete_lesson_formatting_buttons);
    }

    /**
     * Three cases: a bare cursor, where each of buttons 0 to 3 is enabled and selected only when
     * its state holds at the cursor and button 4 is off; a selection for which hasFormatInside is
     * true, where 0, 1 and 4 are off, bold stays usable and italics is usable unless
     * hasCodeFormatInRange; and any other selection, where 0 and 1 are enabled but unselected and
     * updateButtonStates sets the rest.
     */
    public void updateForSelection(LessonEditText editText) {
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();

        Button ellipsesButton = buttons.get(0);
        Button bulletButton = buttons.get(1);
        Button boldButton = buttons.get(2);
        Button italicsButton = buttons.get(3);
        Button colorPickerButton = buttons.get(4);

        if (selectionEnd == selectionStart) {
            // no active selection - one cursor
            ellipsesButton.setEnabled(editText.isCodeAt(selectionStart));
            ellipsesButton.setSelected(editText.isCodeAt(selectionStart));

            bulletButton.setEnabled(editText.isNoteAt(selectionStart));
            bulletButton.setSelected(editText.isNoteAt(selectionStart));

            boldButton.setEnabled(editText.hasStyleAtSelection(1));
            boldButton.setSelected(editText.hasStyleAtSelection(1));

            italicsButton.setEnabled(editText.hasStyleAtSelection(2));
            italicsButton.setSelected(editText.hasStyleAtSelection(2));

            colorPickerButton.setEnabled(false);
            colorPickerButton.setSelected(false);
        }
        else if (editText.hasFormatInside(selectionStart, selectionEnd)) {
            ellipsesButton.setEnabled(false);
            bulletButton.setEnabled(false);

            ellipsesButton.setSelected(false);
            bulletButton.setSelected(false);

            boldButton.setEnabled(true);
            boldButton.setSelected(editText.hasStyleAtSelection(1));

            italicsButton.setEnabled(!editText.hasCodeFormatInRange(selectionStart, selectionEnd));
            italicsButton.setSelected(editText.hasStyleAtSelection(2));

            colorPickerButton.setEnabled(false);
            colorPickerButton.setSelected(false);
        }
        else {
            ellipsesButton.setEnabled(true);
            ellipsesButton.setSelected(false);

            bulletButton.setEnabled(true);
            bulletButton.setSelected(false);

            updateButtonStates(editText);
        }
    }

    @Override
    public void onClick(View v) {
        listener.onKeyClick(v);
    }

    public void setListener(OnKeyClickListener listener) {
        this.listener = listener;
    }

    /**
     * The value 10 picks the dark background color; any other value gives white.
     */
    public void setTheme(int theme) {
        if (theme != 10) {
            this.setBackgroundResource(R.color.white);
        }
        else {
            this.setBackgroundResource(R.color.playground_color_dark);
        }
    }


    /**
     * Receives the clicked Button as v.
     */
    public interface OnKeyClickListener {
        void onKeyClick(View v);
    }
}
