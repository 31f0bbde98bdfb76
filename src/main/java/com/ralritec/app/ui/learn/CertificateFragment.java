/*
 * Shows a course completion certificate. onCreate reads the course id, looks up the course name
 * and alias, and derives progress as a 0 to 1 fraction from the user's profile skill or from the
 * loaded course session. onCreateView binds the views and calls updateViews. At progress exactly
 * 1, updateViews reveals the action buttons and downloads the certificate through
 * "DownloadCertificate", caching the raw bytes and the decoded bitmap in fields. Below 1, it shows
 * a half-transparent placeholder with a progress bar. Share decodes the cached bytes again, while
 * save asks for storage permission, writes the bytes into a Pictures subfolder named after the
 * app, and broadcasts a media scan.
 */
package com.ralritec.app.ui.learn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.ShareUtils;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.UserCourse;
import com.ralritec.core.web.BinaryResult;
import com.ralritec.core.web.ParamMap;

import app.courses.CourseSession;
import app.courses.CurrentUser;
import app.bundle.BundleBuilder;
import app.bundle.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CertificateFragment extends AppFragment implements View.OnClickListener {

    private ImageView certificateImage;
    private TextView nameText;
    private ProgressBar progressBar;
    private Integer courseId;
    /**
     * A fraction from 0 to 1. It stays 0 when neither the profile nor a loaded session supplies
     * progress.
     */
    private float progress;
    private String courseName = "";
    /**
     * Used in the saved file name, so a course with no course info is saved as
     * "unknown_certificate.jpg".
     */
    private String courseAlias = "unknown";

    private LoadingView loadingView;
    private LinearLayout buttonsContainer;
    private LinearLayout completeToUnlockLayout;
    private EditText linkField;
    private LinearLayout linkLayout;
    private TextView congratulationsText;
    private Button continueButton;
    private Button additionalLessonsButton;
    private boolean showAdditionalLessons;
    /**
     * Cache for loadCertificate: once set, later calls reuse it without a new request.
     */
    private Bitmap certificateBitmap;
    /**
     * Raw response body kept beside the bitmap so that save and share work from the downloaded
     * bytes, not the scaled decode.
     */
    private byte[] certificateBytes;
    private CourseInfo courseInfo;

    private void scanMediaFile(File photo) {
        // The broadcast asks the media scanner to index the new file so gallery apps can show it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        getContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns the Pictures/<app name> folder, creating it if needed, or null when external storage
     * is not mounted or the folder cannot be created. A toast is shown on each path.
     */
    private File getCertificateDir() {
        File parentDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            parentDir = new File(Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

            // mkdirs also returns false when the folder already exists, so exists() tells that
            // case apart from a real failure.
            if (!parentDir.mkdirs() && !parentDir.exists()) {
                Toast.makeText(getContext(), R.string.error_unknown_dialog_title, Toast.LENGTH_SHORT).show();
                return null;
            }
            Toast.makeText(getContext(), "Certificate saved to Gallery", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.error_unknown_dialog_title, Toast.LENGTH_SHORT).show();
        }
        return parentDir;
    }

    private void updateViews() {
        // Exact float comparison: session progress of 100 percent gives 100 / 100f = 1.0 and
        // counts as complete, while 99.5 gives 0.995 and does not.
        boolean isComplete = progress == 1f;

        completeToUnlockLayout.setVisibility(isComplete ? View.GONE : View.VISIBLE);
        linkLayout.setVisibility(isComplete ? View.VISIBLE : View.GONE);

        CurrentUser user = getApp().getUserManager();
        if (user.isLoggedIn()) {
            nameText.setText(user.getUserName());
        } else {
            nameText.setText(R.string.certificate_user_name);
        }

        // Truncates to a whole percent; for example, 0.876 becomes 87.
        progressBar.setProgress((int) (progress * 100));
        // The placeholder and half alpha are applied on every call; loadCertificate raises the
        // alpha to 1 once a bitmap is shown.
        certificateImage.setAlpha(0.5f);
        certificateImage.setImageResource(R.drawable.certificate_placeholder);
        continueButton.setVisibility(View.VISIBLE);
        if (isComplete) {
            nameText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
            // The additional-lessons button needs both the argument flag and a course that reports
            // additional lessons.
            boolean hasAdditional = showAdditionalLessons &&
                    getApp().getAdManager().loadCourse(courseId.intValue()).hasAdditionalLessons();
            additionalLessonsButton.setVisibility(hasAdditional ? View.VISIBLE : View.GONE);
            // On tablets the continue button stays hidden even for a completed course.
            if (getApp().isTabletDevice()) {
                continueButton.setVisibility(View.GONE);
            }
            loadCertificate();
        } else {
            nameText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.GONE);
            congratulationsText.setText(R.string.incomplete_course_text);
            additionalLessonsButton.setVisibility(View.GONE);
        }
        linkField.selectAll();
    }

    private void saveCertificate() {
        // The permission result arrives as a callback, possibly after the fragment has left its
        // activity, so the denied branch checks getActivity first.
        getApp().getCurrentActivity().requestStoragePermission((granted, rationale) -> {
            if (granted) {
                try {
                    // A failed write is only printed; the user gets no message from this path.
                    File imageFile = writeCertificateFile();
                    if (imageFile != null) {
                        scanMediaFile(imageFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (getActivity() == null) {
                    return;
                }
                Snackbar snackbar = Snackbar.make(getView(), R.string.certificate_permission_rationale, Snackbar.LENGTH_LONG);
                // When no rationale is to be shown, the snackbar switches to the denied text and
                // offers an action that opens this app's system settings page.
                if (!rationale) {
                    snackbar.setText(R.string.certificate_permission_denied);
                    snackbar.setAction(R.string.permission_open_settings, v -> {
                        if (getActivity() == null) {
                            return;
                        }
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(settingsIntent);
                    });
                }
                snackbar.show();
            }
        });
    }

    private void loadCertificate() {
        // A cached bitmap is shown at once without a request.
        if (certificateBitmap != null) {
            certificateImage.setImageBitmap(certificateBitmap);
            certificateImage.setAlpha(1f);
            return;
        }
        // Loading mode 1 covers the download, mode 2 shows the error with a retry that calls this
        // method again, and mode 0 hides the loading view.
        this.loadingView.setMode(1);
        getApp().getWebService().request(BinaryResult.class, "DownloadCertificate",
                ParamMap.create().add("courseId", courseId),
                result -> {
                    if (!result.isSuccessful() || !isViewActive()) {
                        loadingView.setMode(2);
                        return;
                    }
                    certificateBytes = result.getBody();
                    // Each ByteArrayInputStream reads the same bytes from offset 0 independently.
                    certificateBitmap = ImageUtils.decodeScaledBitmap(new ByteArrayInputStream(certificateBytes),
                            new ByteArrayInputStream(certificateBytes), null);

                    if (certificateBitmap == null) {
                        // Clearing the bytes after a failed decode keeps the save button inert,
                        // since onClick saves only when bytes are present.
                        certificateBytes = null;
                        loadingView.setMode(2);
                        return;
                    }
                    loadingView.setMode(0);
                    certificateImage.setImageBitmap(certificateBitmap);
                    certificateImage.setAlpha(1f);
                });
    }

    private File writeCertificateFile() throws IOException {
        // For example, alias "python" gives "python_certificate.jpg". FileOutputStream truncates
        // an existing file, so a repeated save overwrites it.
        String fileName = courseAlias + "_certificate.jpg";
        File certificateDir = getCertificateDir();
        if (certificateDir != null) {
            File imageFile = new File(certificateDir, fileName);
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            FileOutputStream f = new FileOutputStream(imageFile);
            f.write(certificateBytes, 0, certificateBytes.length);
            f.close();
            return imageFile;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.certificate_share_button:
                // The bitmap is assigned only after the bytes and cleared together with them on
                // failure, so a non-null bitmap means the bytes are available to decode.
                if (certificateBitmap != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(certificateBytes, 0, certificateBytes.length);
                    ShareUtils.shareBitmap(bitmap);
                }
                break;
            case R.id.certificate_save_button:
                if (certificateBytes != null) {
                    saveCertificate();
                }
                break;
            case R.id.certificate_continue_button: {
                // Continue leaves the page by clearing the whole back stack.
                clearBackStack();
                break;
            }
            case R.id.additional_lessons_button:
                // Opens the course collection with show_additionals set, listing the additional
                // lessons.
                BundleBuilder builder = new BundleBuilder();
                builder.putString("collection_name", courseInfo.getName());
                builder.putInt("collection_id", courseInfo.getId());
                builder.putBoolean("show_additionals", true);
                navigateToPageWithBundle(CollectionFragment.class, builder.build());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getInt yields 0 when "course_id" is missing, and the additional-lessons flag defaults to
        // true.
        courseId = args.getInt("course_id");
        showAdditionalLessons = args.getBoolean("arg_show_add_less", true);

        courseInfo = getApp().getAdManager().findCourseInfo(courseId);

        if (courseInfo != null) {
            courseName = courseInfo.getName();
            courseAlias = courseInfo.getAlias();
        }

        // The profile's skill entry takes priority. Otherwise a loaded session with progress
        // supplies a percent, for example 45 becomes 0.45.
        UserCourse skill = getApp().getUserManager().getProfile().getSkill(courseId);
        if (skill != null) {
            progress = skill.getProgress();
        } else {
            CourseSession session = getApp().getAdManager().getCourseSession(courseId);
            if (session.isLoaded()) {
                if (session.getProgressTracker().hasProgress()) {
                    progress = session.getProgressTracker().getProgressPercent() / 100.0F;
                }
            }
        }
        // The title is the empty string when no course info was found.
        setTitle(courseName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.adaptive_fragment_certificate, container, false);

        certificateImage = rootView.findViewById(R.id.certificate_image);
        nameText = rootView.findViewById(R.id.certificate_name);
        progressBar = rootView.findViewById(R.id.certificate_progress);
        loadingView = rootView.findViewById(R.id.loading_view);
        buttonsContainer = rootView.findViewById(R.id.certificate_buttons_container);
        Button shareButton = rootView.findViewById(R.id.certificate_share_button);
        Button saveButton = rootView.findViewById(R.id.certificate_save_button);
        completeToUnlockLayout = rootView.findViewById(R.id.complete_to_unlock_text_layout);
        linkField = rootView.findViewById(R.id.certificate_link);
        linkLayout = rootView.findViewById(R.id.certificate_link_layout);
        additionalLessonsButton = rootView.findViewById(R.id.additional_lessons_button);

        HorizontalScrollView mHorizontalScrollView = rootView.findViewById(R.id.horizontal_scroll);
        mHorizontalScrollView.setVerticalScrollBarEnabled(false);
        mHorizontalScrollView.setHorizontalScrollBarEnabled(false);

        // The share link is built from the course id and the current user's id.
        String link = getString(R.string.certificate_share_link, courseId, Integer.valueOf(getApp().getUserManager().getUserId()));

        ThemeUtils.tintProgressBarWith(progressBar, R.attr.colorPrimaryAlternative, R.attr.colorPrimaryDarkAlternative);
        linkField.setText(link);
        // Selecting everything before and after the long click keeps the whole link selected for
        // copying.
        linkField.setOnClickListener(v -> {
            linkField.selectAll();
            linkField.performLongClick();
            linkField.selectAll();
        });
        congratulationsText = rootView.findViewById(R.id.congratulations_text);
        continueButton = rootView.findViewById(R.id.certificate_continue_button);
        continueButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        additionalLessonsButton.setOnClickListener(this);

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(this::loadCertificate);

        // Must run after every view above is bound, because updateViews touches them all and may
        // start the certificate download.
        updateViews();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean isBlockingNavigation() {
        // Navigation is blocked on phones and not on tablets.
        return !getApp().isTabletDevice();
    }
}
