/*
 * A wizard page where the user writes a bio and saves it through ProfileBioViewModel. Continue is
 * enabled only while the text holds a non-blank character, and a tap sends the trimmed text. The
 * state observer shows a loading dialog and locks the field during the save, shows an error dialog
 * on failure, and on success asks the parent, as ProfileWizardHost, for the next page. The view
 * model and observer are set up in onActivityCreated, after onCreateView has built the views they
 * touch.
 */
package com.ralritec.app.ui.profile.wizard;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProviders;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;

import java.util.Random;

public class ProfileWizardBioFragment extends AppFragment implements View.OnClickListener {

    private EditText bioEditText;
    private Button continueButton;

    private ProfileBioViewModel viewModel;

    private LoadingDialog loadingDialog;

    private boolean hasText(String text) {
        // Whitespace-only text counts as empty, so "  " gives false.
        return !text.trim().isEmpty();
    }

    private void observeState() {
        viewModel = ViewModelProviders.of(this).get(ProfileBioViewModel.class);
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and
        // never touches stale widgets.
        viewModel.getState().observe(getViewLifecycleOwner(), state -> {
            switch (state) {
                case 71:
                    loadingDialog.showDialog(getChildFragmentManager());
                    bioEditText.setEnabled(false);
                    break;
                // getParentFragment() must implement ProfileWizardHost, or this cast throws.
                case 7:
                    loadingDialog.dismiss();
                    bioEditText.setEnabled(true);
                    ((ProfileWizardHost)getParentFragment()).showNextPage();
                    break;
                case 8:
                    loadingDialog.dismiss();
                    bioEditText.setEnabled(true);
                    MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                    break;
                // No request ran, so there is no dialog to dismiss and the field was never
                // disabled.
                case 14:
                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                    break;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        observeState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_wizard_bio, container, false);

        // This flag only changes the button label.
        boolean isLastPage = getArguments().getBoolean("is_last_page", false);

        bioEditText = view.findViewById(R.id.bio_edit_text);

        String[] hints = getResources().getStringArray(R.array.overview_bio_hints_array);
        bioEditText.setHint(hints[new Random().nextInt(hints.length)]);

        bioEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                continueButton.setEnabled(hasText(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // While the field has focus, the parent is told not to intercept touches, so the field can
        // scroll its own text. A scroll action hands interception back and is consumed; any other
        // event goes on to the field.
        bioEditText.setOnTouchListener((v, event) -> {
            if (bioEditText.hasFocus()) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
            }
            return false;
        });

        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setText(isLastPage ? R.string.profile_wizard_action_add_to_profile : R.string.profile_wizard_action_continue);
        // The watcher fires only on later edits, so the initial button state is set here.
        continueButton.setEnabled(hasText(bioEditText.getText().toString()));
        continueButton.setOnClickListener(this);

        loadingDialog = new LoadingDialog();

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.continue_button:
                viewModel.saveBio(bioEditText.getText().toString().trim());
                break;
        }
    }
}
