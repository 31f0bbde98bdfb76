/*
 * Non-cancelable loading dialog that switches between a spinner and a horizontal progress bar.
 * setState stores the state and may be called before or after the view exists. Once onCreateView
 * has found the views, updateVisibility shows the matching widget, and onCreateView applies any
 * state set earlier. Progress values reach the bar only in state 2.
 */
package com.ralritec.app.ui.common.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralritec.R;

/**
 * loading DialogFragment with different states:
 * 1 shows the compact spinner, 2 a horizontal progress bar, 3 an indeterminate horizontal bar
 */
public class LoadingDialog extends AppDialog
{
    private TextView messageView;

    /**
     * Stays null until onCreateView runs; its null check tells whether the views exist yet.
     */
    private View spinner = null;

    private ProgressBar progressBar = null;

    private int state = 1;

    private int max = 0;

    private int progress = 0;

    public LoadingDialog()
    {
        setCancelable(false);
    }

    /**
     * Any state other than 1 shows the horizontal bar, and only state 3 makes it indeterminate.
     */
    private void updateVisibility()
    {
        if (spinner != null)
        {
            spinner.setVisibility((state == 1) ? View.VISIBLE : View.GONE);
            progressBar.setVisibility((state != 1) ? View.VISIBLE : View.GONE);
            progressBar.setIndeterminate(state == 3);
            updateProgress();
        }
    }

    private void updateProgress()
    {
        // max and progress are applied only in the determinate state 2; in other states the bar
        // keeps its previous values.
        if (progressBar != null && state == 2)
        {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    @Override protected boolean isWidthAdjusted()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_loading, container, false);
        messageView = (TextView) view.findViewById(R.id.loading_view_message);
        spinner = view.findViewById(R.id.loading_view_progressbar);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_view_horizontal_progressbar);

        if (state != 1)
        {
            // state was set before view was created
            updateVisibility();
        }

        return view;
    }

    /**
     * Safe to call before the view exists: the value is kept and applied in onCreateView.
     */
    public void setState(int state)
    {
        this.state = state;
        if (spinner != null)
        {
            updateVisibility();
        }
    }
}
