/*
 * Screen for writing a new user post or editing an existing one, with an optional image, a
 * background and inserted links. onCreate reads the arguments and the stored post, onCreateView
 * wires the views and applies any prefill, and onActivityCreated binds the PostViewModel. The view
 * model's page value then drives the loading dialog and navigation. Text edits, image picks and
 * background taps all lead into refreshState, which decides whether posting is allowed and whether
 * a background may be drawn. Image state lives in imageBytes, imagePath, imageUri and the width
 * and height fields; loadSelectedImage fills it, clearImage resets it and submitPost hands it to
 * the view model.
 */
package com.ralritec.app.ui.post;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.discussion.PostPickerFragment;
import com.ralritec.app.ui.playground.CodePickerFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.PostEditText;
import com.ralritec.app.views.PostImageView;
import com.ralritec.app.views.postBackground.DrawableBackground;
import com.ralritec.app.views.postBackground.ImageBackground;
import com.ralritec.app.views.postBackground.PostBackgroundHelper;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.PostBackground;
import com.ralritec.core.models.UserPost;

import app.bundle.ImageUtils;
import app.bundle.StringUtils;
import app.courses.CurrentUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CreatePostFragment extends AppFragment implements BackgroundPickerAdapter.OnBackgroundSelectedListener {

    TextView userNameView;

    AvatarDraweeView avatarView;

    PostEditText postEditText;

    FrameLayout keyboardContainer;

    Button attachButton;

    View divider;

    Button postButton;

    TextView charCounter;

    ImageButton addImageButton;

    ImageButton cameraButton;

    RelativeLayout imageLayout;

    PostImageView uploadedImageView;

    LinearLayout closeLayout;

    ImageButton closeButton;

    RecyclerView backgroundRecycler;

    SimpleDraweeView backgroundView;

    private final LoadingDialog loadingDialog = new LoadingDialog();
    private PostViewModel viewModel;

    /**
     * Set from the "edit" argument; when true, userPost is read as the post being edited in
     * several methods.
     */
    private boolean editMode;

    /**
     * Read from the data store in onCreate, then replaced by the view model's post and feed-item
     * updates.
     */
    private UserPost userPost;
    private int postId;
    /**
     * Upload payload: raw GIF bytes or a JPEG re-encoding; non-null means a new image is attached.
     */
    private byte[] imageBytes;
    private String imagePath;
    /**
     * Kept across view recreation so onCreateView can redraw the preview without re-reading the
     * file.
     */
    private Uri imageUri;
    private int imageWidth;
    private int imageHeight;
    /**
     * MediaStore row the camera writes into; it is read back when request code 1 returns.
     */
    private Uri cameraUri;
    private String payloadComments;
    /**
     * True once an edited post's stored image has been closed, so submitPost sends a null image
     * URL.
     */
    private boolean imageRemoved;
    /**
     * Set after an image loads so that the next focusEditor hides the keyboard instead of showing
     * it.
     */
    private boolean needsRefresh;
    private String prefillText;
    private Uri prefillImage;
    /**
     * Marks a post started from payload comments, prefill text or a prefill image; after a
     * successful new post it opens the created post instead of clearing the back stack.
     */
    private boolean hasPrefill;
    /**
     * Background currently drawn; applyBackground compares against it by reference to skip repeat
     * work.
     */
    private PostBackground currentBackground;

    /**
     * Storage access is requested first; on grant, a chooser for any image type opens with request
     * code 24531, which onActivityResult routes to loadSelectedImage.
     */
    private void requestGalleryPermission() {
        getApp().getCurrentActivity().requestStoragePermission((granted, showRationale) -> {
            if (granted) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);// for gallery
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(
                        Intent.createChooser(
                            intent,
                            getString(R.string.change_avatar_intent_title)
                        ),
                        24531
                );
            } else {
                // The permission callback may arrive after the fragment has detached, so no
                // snackbar is built without an activity.
                if (getActivity() == null)
                    return;
                Snackbar snackbar = Snackbar.make(
                        getView(),
                        R.string.certificate_permission_rationale,
                        Snackbar.LENGTH_LONG
                );

                // When the system will no longer show a rationale, the text switches to the denied
                // message and an action opens this app's details page in system settings.
                if (!showRationale) {
                    snackbar.setText(R.string.certificate_permission_denied);
                    snackbar.setAction(R.string.permission_open_settings, v -> {
                        if (getActivity() == null)
                            return;
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                        startActivity(intent);
                    });
                }
                snackbar.show();
            }
        });
    }

    /**
     * When boolImage is true, the gallery and camera buttons are disabled, so a second image
     * cannot be added while one is shown.
     */
    private void showImagePreview(Uri imageUri, boolean boolImage, int imageWidth, int imageHeight) {
        imageLayout.setVisibility(View.VISIBLE);
        uploadedImageView.loadResizedImage(imageUri, closeLayout, closeButton, imageWidth, imageHeight);
        setImageButtonsEnabled(!boolImage);
    }

    /**
     * Used in edit mode for the post's stored image; a null URL leaves the layout untouched and
     * re-enables the image buttons.
     */
    private void showImageUrlPreview(String imageUrl) {
        if (imageUrl != null) {
            imageLayout.setVisibility(View.VISIBLE);
            uploadedImageView.showImageUrl(imageUrl, closeLayout, closeButton);
        }
        setImageButtonsEnabled(imageUrl == null);
    }

    /**
     * In edit mode the text, with its tags, comes from the "message" argument and the button reads
     * Save; in every mode the cursor is moved to the end.
     */
    private void initEditText() {
        Bundle b = getArguments();
        if (editMode) {
            this.postEditText.setTextWithTags(b.getString("message"));
            postButton.setText(R.string.action_save);
        }
        postEditText.setSelection(postEditText.getText().length());
    }

    /**
     * Switches the editor between plain and background styles; the reference check makes the
     * frequent calls from refreshState cheap, which is why onDestroyView resets currentBackground.
     */
    private void applyBackground(PostBackground background) {
        if (currentBackground == background) return;
        currentBackground = background;
        int defaultColor = ColorUtils.resolveThemeColor(getContext(), R.attr.textColorPrimary);
        // The hint uses the text color at alpha 85 out of 255, about one third opaque.
        int defaultHintColor = androidx.core.graphics.ColorUtils.setAlphaComponent(defaultColor, 85);
        if (background == null) {
            postEditText.setGravity(Gravity.START);
            postEditText.setTextColor(ColorUtils.resolveThemeColor(getContext(), R.attr.textColorPrimary));
            postEditText.setHintTextColor(defaultHintColor);
            backgroundView.setVisibility(View.GONE);
            postEditText.setAspectRatio(0);
        } else {
            backgroundView.setVisibility(View.VISIBLE);
            postEditText.setGravity(Gravity.CENTER);
            // With a background, the text is centered and 1.8 is passed as the editor's aspect
            // ratio; with none, 0 is passed and the text starts at the start edge.
            postEditText.setAspectRatio(1.8f);
            if (background instanceof DrawableBackground) {
                backgroundView.setImageDrawable(((DrawableBackground) background).getDrawable());
            } else if (background instanceof ImageBackground) {
                backgroundView.setImageURI(((ImageBackground) background).getImageUrl());
            }
            // getTextColor is a color string for Color.parseColor; when it is absent, the theme's
            // primary text color is drawn over the background.
            if (background.getTextColor() != null) {
                defaultHintColor = androidx.core.graphics.ColorUtils.setAlphaComponent(Color.parseColor(background.getTextColor()), 85);
                postEditText.setTextColor(Color.parseColor(background.getTextColor()));
                postEditText.setHintTextColor(defaultHintColor);
            } else {
                postEditText.setTextColor(ColorUtils.resolveThemeColor(getContext(), R.attr.textColorPrimary));
                postEditText.setHintTextColor(defaultHintColor);
            }
        }
    }

    /**
     * Both menu items start a picker with request code 31790, and onActivityResult appends its
     * result to the text; the code item first checks the playground unlock level and otherwise
     * shows the locked toast.
     */
    private void showInsertMenu() {
        PopupMenu popup = new PopupMenu(getContext(), attachButton);
        popup.setGravity(Gravity.START);
        Menu menu = popup.getMenu();
        MenuInflater m = popup.getMenuInflater();
        m.inflate(R.menu.discussion_post_insert_menu, menu);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_insert_code:
                    if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND))
                        navigateForResult(CodePickerFragment.class, 31790);
                    else if (getActivity() instanceof BaseActivity)
                        ((BaseActivity) getActivity()).showLockedToast();
                    return true;
                case R.id.action_insert_post:
                    navigateForResult(PostPickerFragment.class, 31790);
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    /**
     * Hands the image to the view model first so that either submit path carries it. Then it
     * disables the button and shows the loading dialog until the page observer in
     * onActivityCreated sees a new value.
     */
    private void submitPost() {
        viewModel.setImage(imagePath, imageBytes);
        setPostButtonEnabled(false);
        loadingDialog.showDialog(getChildFragmentManager());
        if (editMode) {
            // Edits send the stored image URL, or null once the user has closed the image.
            if (imageRemoved) {
                userPost.setImageUrl(null);
            }
            viewModel.submitEdit(postId, postEditText.getTextWithTags(), userPost.getImageUrl());
        } else {
            viewModel.submitNewPost(postEditText.getTextWithTags());
        }
    }

    /**
     * Resets every image field; for an existing post it also records the removal, so refreshState
     * stops counting the stored image as kept.
     */
    private void clearImage() {
        uploadedImageView.setImageBitmap(null);
        imageLayout.setVisibility(View.GONE);
        setImageButtonsEnabled(true);
        imagePath = null;
        imageUri = null;
        imageBytes = null;
        if (userPost != null) imageRemoved = true;
        refreshState();
    }

    /**
     * mutate gives each icon its own drawable state, so the tint does not spread to other views
     * that share the same resource.
     */
    private void setImageButtonsEnabled(boolean enabled) {
        addImageButton.setEnabled(enabled);
        cameraButton.setEnabled(enabled);
        if (enabled) {
            Drawable cameraIcon = cameraButton.getDrawable();
            Drawable imageIcon = addImageButton.getDrawable();
            imageIcon = imageIcon.mutate();
            imageIcon.setColorFilter(ColorUtils.resolveThemeColor(addImageButton.getContext(), R.attr.textColorPrimaryColoredDark), PorterDuff.Mode.SRC_IN);
            cameraIcon = cameraIcon.mutate();
            cameraIcon.setColorFilter(ColorUtils.resolveThemeColor(addImageButton.getContext(), R.attr.textColorPrimaryColoredDark), PorterDuff.Mode.SRC_IN);
        } else {
            Drawable cameraIcon = cameraButton.getDrawable();
            Drawable imageIcon = addImageButton.getDrawable();
            cameraIcon = cameraIcon.mutate();
            cameraIcon.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
            imageIcon = imageIcon.mutate();
            imageIcon.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Right after an image load the keyboard is hidden once; otherwise it is shown 200 ms later
     * through a Handler posting on the current thread.
     */
    private void focusEditor() {
        if (needsRefresh) {
            getApp().hideKeyboard();
            needsRefresh = false;
        } else {
            new Handler().postDelayed(() -> {
                getApp().showKeyboard(postEditText);
            }, 200);
        }
    }

    /**
     * Shared by both permission steps of the camera flow; the gallery flow builds the same
     * snackbar inline.
     */
    private void showPermissionDeniedSnackbar(boolean showRationale) {
        if (getActivity() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(getView(), R.string.certificate_permission_rationale,
                Snackbar.LENGTH_LONG);
        if (!showRationale) {
            snackbar.setText(R.string.certificate_permission_denied);
            snackbar.setAction(R.string.permission_open_settings, v -> {
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                startActivity(intent);
            });
        }
        snackbar.show();
    }

    /**
     * Storage permission is requested first, then camera permission. Only when both are granted
     * and some app can handle the capture intent is a MediaStore row inserted. Its URI goes out as
     * EXTRA_OUTPUT, so the photo is written there and request code 1 reloads it from cameraUri.
     */
    private void requestCameraCapture() {
        getApp().getCurrentActivity().requestStoragePermission((granted, showRationale) -> {
            if (granted) {
                getApp().getCurrentActivity().requestCameraPermission((accessGranted, secondRationale) -> {
                    if (accessGranted) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "New Picture");
                            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                            cameraUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                            startActivityForResult(takePictureIntent, 1);
                        }
                    } else {
                        showPermissionDeniedSnackbar(secondRationale);
                    }
                });
            } else {
                showPermissionDeniedSnackbar(showRationale);
            }

        });
    }

    /**
     * The enabled state and the text color always change together, gray when disabled.
     */
    private void setPostButtonEnabled(boolean enabled) {
        postButton.setEnabled(enabled);
        if (enabled) {
            postButton.setTextColor(ColorUtils.resolveThemeColor(postButton.getContext(), R.attr.textColorPrimaryColoredDark));
        } else {
            postButton.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Runs on every text change, image change and background pick, and keeps the button, the
     * counter, the text size and the background in step.
     */
    private void refreshState() {
        boolean hasText = postEditText.getText().toString().trim().length() > 0;
        // An edited post that still has its stored image may be saved even with empty text.
        boolean keepsImage = editMode && !imageRemoved && userPost.getImageUrl() != null;

        boolean hasImage = imageBytes != null;
        // Posting also needs text or a new image, with trimmed text of at most 1024 chars. For
        // example, "  hi  " trims to 2 and passes, while 1025 letters fail. The counter shows the
        // untrimmed length.
        setPostButtonEnabled(keepsImage || ((hasText || hasImage) && postEditText.getText().toString().trim().length() <= 1024));
        charCounter.setText(postEditText.length() + "/1024");

        boolean hasBackground = false;
        // Backgrounds are considered only when no new image is attached and no stored image is
        // kept.
        if (imageBytes == null && (!editMode || imageRemoved || userPost.getImageUrl() == null)) {
            hasBackground = PostBackgroundHelper.shouldAllowBackground(postEditText.getText().toString());
            // A size above zero needs a view model, a chosen background and text the helper
            // accepts; during the first call from onCreateView the view model is still null, and
            // this check lets that call pass.
            int textSize = viewModel != null && viewModel.getBackground() != null && hasBackground ? PostBackgroundHelper.getPreferredTextSize(postEditText.getText().toString()) : 0;
            if (textSize > 0) {
                postEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                applyBackground(viewModel.getBackground());
            } else {
                // With no background drawn, the helper picks an enlarged size from the text
                // itself.
                postEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PostBackgroundHelper.getEnlargedTextSize(postEditText.getText().toString()));
                applyBackground(null);
            }
        } else {
            applyBackground(null);
            postEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PostBackgroundHelper.getDefaultTextSize());
        }

        // The picker row is visible only while the text qualifies for a background.
        backgroundRecycler.setVisibility(!hasBackground ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads a picked or captured image into imageBytes. A GIF is kept byte for byte with a fixed
     * 1200 by 1200 preview size. Any other format is decoded scaled with its EXIF orientation and
     * re-encoded as JPEG at quality 90.
     */
    private void loadSelectedImage(Uri data) {
        String extension = ImageUtils.getFileExtension(getContext(), data);
        if (extension.equals("gif")) {
            InputStream input;
            boolean boolImage = data != null;
            try {
                // The preview and the image fields are set before the size check below, which
                // clears them again through clearImage.
                showImagePreview(data, boolImage, 1200, 1200);
                imagePath = ImageUtils.getFileName(getContext(), data);
                imageUri = data;
                imageWidth = 1200;
                imageHeight = 1200;
                input = getContext().getContentResolver().openInputStream(data);
                imageBytes = ImageUtils.readBytes(input);
                input.close();
                // The GIF limit is 1,000,000 bytes, about 0.95 MiB. Past it the image is cleared
                // and an error dialog shows.
                if (imageBytes.length > 1000000) {
                    clearImage();
                    MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                    builder.setTitle(getString(R.string.lf_lesson_length_error_title));
                    builder.setMessage(getString(R.string.lf_lesson_length_error_text));
                    builder.setPositiveButton(R.string.action_ok);
                    builder.setCancelable(true);
                    final MessageDialog dialog = builder.create();
                    dialog.show(getChildFragmentManager(), null);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

        } else {
            try {
                int desiredWidth = 0;
                int desiredHeight = 0;
                // Three streams are opened because each read consumes one: one is for EXIF and two
                // go to decodeScaledBitmap.
                InputStream inputPicture = getContext().getContentResolver().openInputStream(data);
                InputStream input = getContext().getContentResolver().openInputStream(data);
                InputStream ei = getContext().getContentResolver().openInputStream(data);
                String orientation = new ExifInterface(ei).getAttribute("Orientation");
                ei.close();

                Bitmap resizedBM = ImageUtils.decodeScaledBitmap(inputPicture, input, orientation);

                if (resizedBM != null) {
                    desiredWidth = resizedBM.getWidth();
                    desiredHeight = resizedBM.getHeight();
                } else {
                    // A null bitmap means decoding failed; the same error dialog as for the GIF
                    // limit is shown and no bytes are stored.
                    MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                    builder.setTitle(getString(R.string.lf_lesson_length_error_title));
                    builder.setMessage(getString(R.string.lf_lesson_length_error_text));
                    builder.setPositiveButton(R.string.action_ok);
                    builder.setCancelable(true);
                    final MessageDialog dialog = builder.create();
                    dialog.show(getChildFragmentManager(), null);
                    return;
                }
                input.close();
                inputPicture.close();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                resizedBM.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                imageBytes = bos.toByteArray();
                bos.close();
                // Bitmap memory is freed right after compression, since only the bytes are kept.
                resizedBM.recycle();
                imagePath = ImageUtils.getFileName(getContext(), data);
                imageUri = data;
                imageWidth = desiredWidth;
                imageHeight = desiredHeight;
                // The scaled size, not the source size, is passed to the preview.
                showImagePreview(data, true, desiredWidth, desiredHeight);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Reached only when bytes were stored without hitting the GIF limit.
        refreshState();
        // invalidate focus when uploading image
        needsRefresh = true;
    }

    @Override
    public void onBackgroundSelected(PostBackground background) {
        // A background with id 0 is treated as no background and stored as null, so the view model
        // and the editor fall back to plain text.
        if (background != null && background.getId() == 0) {
            background = null;
        }
        viewModel.setBackground(background);
        applyBackground(background);
        refreshState();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // Each content refresh reruns the keyboard logic in focusEditor.
        focusEditor();
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(PostViewModel.class);
        viewModel.getCurrentPage().observe(getViewLifecycleOwner(), o -> {
            // Any value except -1 ends a pending submit: the dialog closes and the button is
            // enabled again.
            if (o != -1) {
                loadingDialog.dismiss();
                setPostButtonEnabled(true);
            }
            // The values 3, 8 and 18 show the failure snackbar, but only while the view is active;
            // 7 tells the activity a post was saved.
            if ((o == 3 || o == 8 || o == 18) && isViewActive()) {
                Snackbar.make(getView(), R.string.playground_delete_failed, Snackbar.LENGTH_SHORT)
                        .show();
            } else if (o == 7) {
                getApp().getCurrentActivity().handlePostSaved();
            }
            // Values 4 and 7 both leave the screen: 4 with prefill opens the new post by the id
            // from the feed items, and every other case clears the back stack.
            if (o == 4 || o == 7) {
                getApp().hideKeyboard();
                if (hasPrefill && o == 4) {
                    navigateToDestinationDelayed(UserPostFragment.newPostFragment(viewModel.getFeedItemsLiveData().getValue().getUserPost().getId()));
                } else {
                    clearBackStack();
                }
            }
        });

        viewModel.getPostsLiveData().observe(getViewLifecycleOwner(), p -> this.userPost = p);
        // A new post is registered in the data store, result 4376 is set for the caller and a
        // "new-post" action is recorded.
        viewModel.getFeedItemsLiveData().observe(getViewLifecycleOwner(), p -> {
            userPost = p.getUserPost();
            getApp().getDataStore().register(p);
            setResultAndReturn(4376);
            getApp().getContentCache().recordAction("new-post");
        });

        // Runs here rather than in onCreateView because onBackgroundSelected needs the view model
        // created above.
        if (editMode && userPost != null) {
            onBackgroundSelected(userPost.getBackground());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_post, container, false);
        userNameView = view.findViewById(R.id.write_page_user_name);
        avatarView = view.findViewById(R.id.write_page_avatar);
        postEditText = view.findViewById(R.id.post_text);
        keyboardContainer = view.findViewById(R.id.keyboard_view);
        attachButton = view.findViewById(R.id.attach_button);
        divider = view.findViewById(R.id.divider);
        postButton = view.findViewById(R.id.write_page_post_btn);
        charCounter = view.findViewById(R.id.char_counter);
        addImageButton = view.findViewById(R.id.add_image);
        cameraButton = view.findViewById(R.id.camera_photo);
        imageLayout = view.findViewById(R.id.image_layout);
        uploadedImageView = view.findViewById(R.id.upload_image);
        closeLayout = view.findViewById(R.id.close_layout);
        closeButton = view.findViewById(R.id.btn_close);
        backgroundRecycler = view.findViewById(R.id.background_recycler_view);
        backgroundView = view.findViewById(R.id.post_background);
        backgroundRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        addImageButton.setOnClickListener(s -> requestGalleryPermission());
        cameraButton.setOnClickListener(s -> requestCameraCapture());
        attachButton.setOnClickListener(s -> showInsertMenu());
        postButton.setOnClickListener(s -> submitPost());
        closeButton.setOnClickListener(s -> clearImage());

        // The adapter loads its own list; taps come back to onBackgroundSelected through this
        // fragment.
        BackgroundPickerAdapter adapter = new BackgroundPickerAdapter();
        adapter.setListener(this);
        backgroundRecycler.setAdapter(adapter);

        // Edit mode shows the post's author and its stored image; otherwise the signed-in user is
        // shown and both image icons are tinted as enabled.
        if (editMode) {
            avatarView.setUser(userPost);
            avatarView.setImageURI(userPost.getAvatarUrl());
            userNameView.setText(BadgeUtils.getBadgedName(getContext(), userPost.getUserName(), userPost.getBadge()));
            showImageUrlPreview(userPost.getImageUrl());
        } else {
            CurrentUser user = getApp().getUserManager();
            avatarView.setUser(user.getProfile());
            avatarView.setImageURI(user.getAvatarUrl());
            userNameView.setText(BadgeUtils.getBadgedName(getContext(), user.getUserName(), user.getBadge()));
            Drawable imageIcon = addImageButton.getDrawable();
            imageIcon = imageIcon.mutate();
            imageIcon.setColorFilter(ColorUtils.resolveThemeColor(addImageButton.getContext(), R.attr.textColorPrimaryColoredDark), PorterDuff.Mode.SRC_IN);
            Drawable cameraIcon = cameraButton.getDrawable();
            cameraIcon = cameraIcon.mutate();
            cameraIcon.setColorFilter(ColorUtils.resolveThemeColor(cameraButton.getContext(), R.attr.textColorPrimaryColoredDark), PorterDuff.Mode.SRC_IN);
        }

        // The editor gets a mention search helper here and an anchor view for its popup below.
        MentionSearch mentionSearch = new MentionSearch(getApp(), "Discussion/SearchPostCommentMentionUsers", 0, null);
        postEditText.setHelper(mentionSearch);
        postEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change reruns refreshState, so the button, the counter and the
                // background follow the text.
                refreshState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        postEditText.setAnchorView(view.findViewById(R.id.mention_popup_anchor));

        // refreshState runs here while viewModel is still null; the setText calls below trigger
        // the watcher and run it again.
        refreshState();
        focusEditor();
        initEditText();

        if (payloadComments != null) {
            // Payload comments go below an empty first line; prefill text, if also given, replaces
            // them, since setText overwrites.
            postEditText.setText("\n" + payloadComments);
            hasPrefill = true;
        }

        if (prefillText != null) {
            postEditText.setText(prefillText);
            postEditText.setSelection(prefillText.length());
            hasPrefill = true;
        }

        // A non-null imageUri means the view was recreated with an image already loaded, so only
        // the preview is redrawn; otherwise a prefill image is loaded fresh.
        if (imageUri != null) {
            showImagePreview(imageUri, true, imageWidth, imageHeight);
        } else if (prefillImage != null) {
            loadSelectedImage(prefillImage);
            hasPrefill = true;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that the next view's first applyBackground call is not skipped by the
        // reference check.
        currentBackground = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every argument is optional; missing ones keep the defaults: not editing, id 0 and no
        // prefill.
        Bundle b = getArguments();
        if (b != null) {
            editMode = b.getBoolean("edit", false);
            postId = b.getInt("id", 0);
            payloadComments = b.getString("payload_comments", null);
            prefillText = b.getString("prefill_text", null);
            prefillImage = b.getParcelable("prefill_image");
        }
        // The post is read from the data store in both modes.
        userPost = getApp().getDataStore().get(UserPost.class);
        if (editMode) {
            setTitleRes(R.string.page_title_edit_user_post);
        } else {
            setTitleRes(R.string.create_post);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Picker results are appended whatever the result code, on a new line when the editor
        // already holds non-blank text.
        if (requestCode == 31790 || requestCode == 31790) {
            if (result != null && result.getData() != null) {
                Editable editable = postEditText.getText();
                if (!StringUtils.isBlank(editable)) {
                    editable.append("\n");
                }
                editable.append(result.getData().toString());
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The remaining codes need RESULT_OK: 24531 comes from the gallery chooser and 1 from
            // the camera capture into cameraUri.
            if (requestCode == 24531) {
                Uri selectedFileURI = result.getData();
                if (selectedFileURI != null) {
                    loadSelectedImage(selectedFileURI);
                }
            } else if (requestCode == 1) {
                loadSelectedImage(cameraUri);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hosting activity is told each time this fragment resumes and pauses.
        getApp().getCurrentActivity().onFragmentResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getCurrentActivity().onFragmentPause();
    }

}
