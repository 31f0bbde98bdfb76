/*
 * Lets the signed-in user edit their profile. The form is filled from the user manager's cached
 * profile. Saving checks the email and name locally, then sends them with the chosen country code
 * through updateProfileFull. An avatar change runs in three steps: the image picker returns a
 * content URI, startCrop passes it to UCrop for a square crop, and the crop result is kept in
 * mPendingCropIntent until onResume uploads it. After an avatar upload or removal succeeds, the
 * stored avatar URL is updated, the session is reloaded and the views are refreshed, while a
 * failed request offers a retry dialog that repeats the same request.
 */
package com.ralritec.app.ui.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.base.InputFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.profile.connections.CountrySpinnerAdapter;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.UpdateAvatarResult;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.greenrobot.eventbus.EventBus;

import app.bundle.StringUtils;
import app.courses.common.events.ProfileRefreshEvent;

import java.io.File;

// fragment showing a form with profile data
public class EditProfileFragment extends InputFragment implements View.OnClickListener {
    /**
     * Request code that lets onActivityResult tell the picker's result apart from the
     * UCrop.REQUEST_CROP result.
     */
    private static final int REQ_CODE_CHOOSE_IMAGE = 24531;

    /**
     * Created in onCreateView. populateFields uses it to turn a country code into a spinner
     * position, so it must exist before the first populateFields call.
     */
    private CountrySpinnerAdapter mCountryAdapter;
    /**
     * Holds the code read from the profile while filling the form, and the spinner's selected item
     * after a save.
     */
    private String mCountryCode;
    // views
    private Spinner mCountrySpinner;
    private AvatarDraweeView mAvatarView;
    private ImageView mRemoveAvatarButton;
    /**
     * Crop result received in onActivityResult and kept until onResume uploads it and sets it back
     * to null.
     */
    private Intent mPendingCropIntent;

    /**
     * Asks the current activity for storage permission. On grant it opens a chooser for any
     * openable image, and on denial it shows a snackbar if the fragment is still attached.
     */
    private void openImagePicker() {
        getApp().getCurrentActivity().requestStoragePermission((granted, neverAskAgain) -> {
            if (granted) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.change_avatar_intent_title)), REQ_CODE_CHOOSE_IMAGE);
            } else {
                if (getActivity() == null) {
                    return;
                }
                // Starts with the rationale text. When neverAskAgain is false, the text is
                // replaced and an action is added that opens this app's details page in system
                // settings.
                Snackbar snackbar = Snackbar.make(getView(), R.string.certificate_permission_rationale, Snackbar.LENGTH_LONG);
                if (!neverAskAgain) {
                    snackbar.setText(R.string.certificate_permission_denied);
                    snackbar.setAction(R.string.permission_open_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() == null) {
                                return;
                            }
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI tells the settings screen which app's details page
                            // to show.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                }
                snackbar.show();
            }
        });
    }

    /**
     * Reads the file UCrop wrote and sends its bytes as the UpdateAvatar request. A null output
     * URI or unreadable bytes end the method quietly, with no dialog.
     */
    private void uploadCroppedAvatar(Intent croppedImageIntent) {
        Uri resultUri = UCrop.getOutput(croppedImageIntent);
        if (resultUri != null) {
            byte[] imageBytes = getApp().getPreferences().readBytes(new File(resultUri.getPath()));
            if (imageBytes == null) {
                return;
            }
            final LoadingDialog progressDialog = new LoadingDialog();
            progressDialog.showDialog(getChildFragmentManager());
            getApp().getWebService().request(UpdateAvatarResult.class, "UpdateAvatar", imageBytes, data -> {
                // The progress dialog is dismissed before either branch runs, so it never stays up
                // after a reply.
                progressDialog.dismiss();
                if (data.isSuccessful()) {
                    // The new URL is stored before populateFields runs, so the form shows the
                    // uploaded avatar.
                    getApp().getUserManager().setAvatarUrl(data.getAvatarUrl());
                    getApp().getUserManager().reloadSession();
                    populateFields();
                } else {
                    MessageDialog dialog = MessageDialog.createWithOptions(getContext(), R.string.error_unknown_dialog_title, R.string.error_unknown_text, R.string.action_retry, R.string.action_cancel, which -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Retry reuses the same intent, so the same cache file is read again
                            // rather than cropping anew.
                            uploadCroppedAvatar(croppedImageIntent);
                        }
                    });
                    dialog.showDialog(getChildFragmentManager());
                }
            });
        }
    }

    /**
     * A null URL hides the remove button. Otherwise the button is shown and wired to onClick, and
     * this is the only place its listener is set.
     */
    private void showAvatar(String avatarUrl) {
        mAvatarView.setImageURI(avatarUrl);
        if (avatarUrl == null) {
            mRemoveAvatarButton.setVisibility(View.GONE);
        } else {
            mRemoveAvatarButton.setVisibility(View.VISIBLE);
            mRemoveAvatarButton.setOnClickListener(this);
        }
    }

    /**
     * Copies name, email, country and avatar from the user manager into the views. It is called on
     * view creation, on refreshContent and after an avatar upload.
     */
    private void populateFields() {
        Profile profile = getApp().getUserManager().getProfile();
        nameInput.setText(StringUtils.sanitizeBidi(profile.getName()));
        emailInput.setText(getApp().getUserManager().getEmail());
        mCountryCode = profile.getCountryCode();
        // A code with no known country name, whether unrecognized or empty, is replaced by an
        // empty string before the spinner lookup.
        if (!CountryFlags.hasCountryName(getContext(), mCountryCode)) {
            mCountryCode = "";
        }
        int countryIndex = mCountryAdapter.indexOfCode(mCountryCode);
        mCountrySpinner.setSelection(countryIndex);
        mAvatarView.setName(profile.getName());
        showAvatar(profile.getAvatarUrl());
    }

    /**
     * The avatar is removed only when the positive button of this cancelable confirmation is
     * pressed.
     */
    private void confirmRemoveAvatar() {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.remove_avatar);
        builder.setMessage(R.string.remove_avatar_message);
        builder.setPositiveButton(R.string.action_yes);
        builder.setNegativeButton(R.string.action_cancel);
        builder.setCancelable(true);
        builder.setListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                removeAvatar();
            }
        });
        builder.create().show(getChildFragmentManager(), null);
    }

    /**
     * Sends RemoveAvatar with an empty parameter map. On success it clears the stored URL, reloads
     * the session and hides the remove button through showAvatar(null).
     */
    private void removeAvatar() {
        getApp().getWebService().request(ServiceResult.class, "RemoveAvatar", ParamMap.create(), data -> {
            if (data.isSuccessful()) {
                getApp().getUserManager().setAvatarUrl(null);
                getApp().getUserManager().reloadSession();
                showAvatar(null);
            } else {
                MessageDialog dialog = MessageDialog.createWithOptions(getContext(), R.string.error_unknown_dialog_title, R.string.error_unknown_text, R.string.action_retry, R.string.action_cancel, which -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        removeAvatar();
                    }
                });
                dialog.showDialog(getChildFragmentManager());
            }
        });
    }

    /**
     * Checks both required fields locally first and contacts the server only when both pass.
     */
    private void saveProfile() {
        // show errors
        String validationError = "";
        String error = validateField(emailInput, true);
        if (error != null) {
            // Each failing field adds one line, so when email and name both fail, the dialog lists
            // two messages with the email message first.
            validationError += error + "\n";
        }
        error = validateField(nameInput, true);
        if (error != null) {
            validationError += error + "\n";
        }
        if (validationError.length() != 0) {
            MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
            builder.setTitle(R.string.error_input_invalid);
            builder.setMessage(validationError);
            builder.setPositiveButton(R.string.action_ok);
            builder.create().showDialog(getChildFragmentManager());
            return;
        }
        final String email = emailInput.getText().toString().trim();
        final String name = nameInput.getText().toString().trim();
        // The saved country is whatever item the spinner shows at this moment, cast to String.
        mCountryCode = (String) mCountrySpinner.getSelectedItem();
        final LoadingDialog progressDialog = new LoadingDialog();
        progressDialog.showDialog(getChildFragmentManager());
        getApp().getUserManager().updateProfileFull(email, name, null, mCountryCode, result -> {
            progressDialog.dismiss();
            if (result.isSuccessful()) {
                // On success the cached profile gets the trimmed email and name, listeners are
                // told through ProfileRefreshEvent, and the back stack is cleared to leave this
                // screen.
                User profile = getApp().getUserManager().getProfile();
                profile.setEmail(email);
                profile.setName(name);
                EventBus.getDefault().post(new ProfileRefreshEvent());
                clearBackStack();
            } else {
                ServiceError serviceError = result.getError();
                // Server field faults are tested flag by flag, and each one that is found adds its
                // own line. If none matched, the code falls through to the generic no-connection
                // or unknown-error dialog.
                if (serviceError.isOperationFault()) {
                    String message = "";
                    if (serviceError.hasFault(16)) {
                        message += getString(R.string.error_email_registered);
                    }
                    if (serviceError.hasFault(4)) {
                        message += (message.isEmpty() ? "" : "\n") + getString(R.string.error_email_invalid);
                    }
                    if (serviceError.hasFault(8)) {
                        message += (message.isEmpty() ? "" : "\n") + getString(R.string.error_name_invalid);
                    }
                    if (message.length() != 0) {
                        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                        builder.setTitle(R.string.error_input_invalid);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.action_ok);
                        builder.create().showDialog(getChildFragmentManager());
                        return;
                    }
                }
                if (serviceError == ServiceError.NO_CONNECTION) {
                    MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                } else {
                    MessageDialog.showUnknownError(getContext(), getChildFragmentManager());
                }
            }
        });
    }

    /**
     * Sets up UCrop for a 1:1 crop no larger than 512 by 512 pixels, saved as JPEG at quality 100,
     * with a circular dimmed overlay and theme colors for the status bar and toolbar.
     */
    private void startCrop(Uri selectedImageUri) {
        UCrop.Options options = new UCrop.Options();
        options.withAspectRatio(1, 1);
        options.withMaxResultSize(512, 512);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(true);

        options.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL);
        options.setStatusBarColor(ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimaryDark));
        options.setToolbarColor(ColorUtils.resolveThemeColor(getContext(), R.attr.colorPrimary));
        options.setCircleDimmedLayer(true);
        // The output always goes to the same cache file, so each crop overwrites the one before
        // it.
        UCrop uCrop = UCrop.of(selectedImageUri, Uri.fromFile(new File(getActivity().getCacheDir(), "cropped_avatar.jpg")));
        uCrop.withOptions(options);
        // Starting the crop from this fragment sends its result to this fragment's
        // onActivityResult under UCrop.REQUEST_CROP.
        uCrop.start(getContext(), this);
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Re-reads the cached profile so the form shows data that was changed elsewhere.
     */
    @Override
    public void refreshContent() {
        super.refreshContent();
        populateFields();
    }

    /**
     * Only RESULT_OK results are handled, so a canceled pick or crop leaves the form as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A picked image goes straight on to cropping. A crop result is only stored, and
            // onResume, which runs after this callback when returning to the fragment, performs
            // the upload and shows its dialogs.
            if (requestCode == REQ_CODE_CHOOSE_IMAGE) { // selected image
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    startCrop(selectedImageUri);
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // update picture
                mPendingCropIntent = data;
            }
        }
    }

    /**
     * The avatar image and the change-avatar control both open the picker. The remove button
     * reaches this method only after showAvatar has wired it for a non-null URL.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.edit_save_button: {
                saveProfile();
                break;
            }
            case R.id.profile_avatar:
            case R.id.edit_change_avatar: {
                openImagePicker();
                break;
            }
            case R.id.remove_avatar_button: {
                confirmRemoveAvatar();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.page_title_edit_profile));
    }

    /**
     * The adapter is attached to the spinner before populateFields, so the saved country can be
     * selected on first display.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_edit_profile, container, false);
        bindInputs(rootView);

        mAvatarView = (AvatarDraweeView) rootView.findViewById(R.id.profile_avatar);
        mRemoveAvatarButton = (ImageView) rootView.findViewById(R.id.remove_avatar_button);
        rootView.findViewById(R.id.edit_save_button).setOnClickListener(this);
        rootView.findViewById(R.id.edit_change_avatar).setOnClickListener(this);
        mAvatarView.setOnClickListener(this);
        // init countries spinner
        mCountrySpinner = (Spinner) rootView.findViewById(R.id.country_spinner);
        mCountryAdapter = new CountrySpinnerAdapter(getContext());
        mCountrySpinner.setAdapter(mCountryAdapter);
        populateFields();

        return rootView;
    }

    /**
     * Runs the deferred avatar upload once the fragment is in the resumed state.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mPendingCropIntent != null) {
            uploadCroppedAvatar(mPendingCropIntent);
            // clear intent so it won't be applied again on resume
            mPendingCropIntent = null;
        }
    }

}
