/*
 * Runs a new-conversation screen. The toolbar is a chip text field, and a child container holds
 * either a search fragment or a MessagingFragment. Text edits go to searchWithChips, which runs a
 * search delayed by 300 ms for the typed token, passing the ids already chipped, or switches to
 * messaging. Picking a profile adds a chip through addProfileChip. ChipConfigurator builds each
 * chip from the selectedUser field, so that field must be set around every
 * chipifyAllUnterminatedTokens call. Chips start with an initials avatar, and loadAvatarChip
 * rebuilds the newest chip once its image has loaded and been cached.
 */
package com.ralritec.app.ui.messenger;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.tokenizer.SpanChipTokenizer;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.widgets.ViewProvider;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.AvatarDrawable;
import com.ralritec.app.views.BackAwareNachoTextView;
import com.ralritec.app.views.chip.ChipSpan;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;

import app.bundle.StringUtils;

import java.util.HashMap;
import java.util.List;

public class CreateConversationFragment extends AppFragment implements ViewProvider {
    private BackAwareNachoTextView chipInput;
    /**
     * Set to true around text changes made by the code itself, so the watcher neither moves text
     * nor starts a search for them.
     */
    private boolean suppressTextWatcher;
    /**
     * Created in onCreate. Pending searches are removed on every user edit and in onDestroy.
     */
    private Handler debounceHandler;
    /**
     * Passes the profile to ChipConfigurator.createChip. It is non-null only during chipify calls
     * and is cleared right after them.
     */
    private User selectedUser;
    /**
     * Maps a user id to its loaded circular avatar. createChip uses it before falling back to an
     * initials bitmap.
     */
    private HashMap<Integer,Drawable> avatarCache = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The chip field is built here but is not part of the returned layout; it is handed out
        // through getToolbarView.
        setupChipInput(inflater);
        return inflater.inflate(R.layout.fragment_create_conversation, container, false);
    }

    /**
     * If no unchipped token text is present, literal text is appended with the watcher suppressed,
     * so chipifyAllUnterminatedTokens has a token to turn into this profile's chip. The avatar
     * image is fetched afterwards only when the profile has a URL.
     */
    private void addProfileChip(Profile profile) {
        if (chipInput.getTokenValues().size() == 0) {
            suppressTextWatcher = true;
            chipInput.append("asd");
            suppressTextWatcher = false;
        }
        selectedUser = profile;
        chipInput.chipifyAllUnterminatedTokens();
        selectedUser = null;
        if(profile.getAvatarUrl() != null){
            loadAvatarChip(profile);
        }
    }

    private void setupChipInput(LayoutInflater inflater) {
        chipInput = (BackAwareNachoTextView) inflater.inflate(R.layout.view_new_conversation_input, null, false);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
        chipInput.setLayoutParams(params);

        chipInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        chipInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // With Done as the IME action and newline as an illegal character, Enter cannot insert a
        // line break into the tokens.
        chipInput.setIllegalCharacters('\n');
        chipInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressTextWatcher) {
                    return;
                }
                // text typed in front of the last chip separator is moved to the end
                if (chipInput.getSelectionStart() < s.toString().lastIndexOf(31)) {
                    replaceChipText(start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatcher) {
                    return;
                }
                // Each edit drops the search still pending from the previous edit, so only the
                // last edit within 300 ms opens a search.
                debounceHandler.removeCallbacksAndMessages(null);
                searchWithChips();
            }
        });

        // The popup is placed from the touch point and the chip's start offset: Y is the field
        // height minus the touch y, plus a third of the detail-view height, applied upward. X is
        // the horizontal position of the chip's first character. Close deletes the chip and its
        // padding; a tap anywhere else on the popup only dismisses it.
        chipInput.setOnChipClickListener((chip, event) -> {
            User user = (User) chip.getData();
            View popup = getLayoutInflater().inflate(R.layout.avatar_detailed, null);
            PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int offsetY = (int) (chipInput.getHeight() - event.getY() + getResources().getDimension(R.dimen.messenger_detailed_view_height) / 3.0F);
            int offsetX = chipInput.getChipTokenizer().findChipStart(chip,chipInput.getText());
            offsetX = (int)chipInput.getLayout().getPrimaryHorizontal(offsetX);

            AvatarDraweeView avatarView =popup.findViewById(R.id.avatar);
            avatarView.setUser(user);
            avatarView.setImageURI(user.getAvatarUrl());

            TextView nameView = popup.findViewById(R.id.user_name);
            nameView.setText(user.getName());

            popup.findViewById(R.id.close_imageButton).setOnClickListener(view -> {
                chipInput.getChipTokenizer().deleteChipAndPadding(chip,chipInput.getText());
                popupWindow.dismiss();
            });
            popup.setOnClickListener(view -> popupWindow.dismiss());

            popupWindow.setFocusable(true);
            popupWindow.showAsDropDown(chipInput, offsetX, -offsetY);
        });

        chipInput.setChipTokenizer(new SpanChipTokenizer<>(getContext(), new ChipConfigurator(), ChipSpan.class));
        chipInput.requestFocus();
    }

    /**
     * There are three cases. With a non-blank first token, a search for it runs after 300 ms. With
     * no chip being built and blank text, an empty search opens at once. With only chips left,
     * messaging is shown. For example, a chip for user 7 plus typed "jo" opens a search for "jo"
     * with ids {7}.
     */
    private void searchWithChips() {
        List<String> tokenStr = chipInput.getTokenValues();
        List<com.hootsuite.nachos.chip.Chip> spans = chipInput.getAllChips();
        int[] userIds = new int[spans.size()];
        for (int i = 0; i < userIds.length; i++) {
            User user = (User) spans.get(i).getData();
            userIds[i] = user.getId();
        }
        if (tokenStr.size() > 0 && !StringUtils.isBlank(tokenStr.get(0))) {
            String query = tokenStr.get(0);
            debounceHandler.postDelayed(() -> openSearch(query, userIds), 300);
        } else if (selectedUser == null && StringUtils.isBlank(chipInput.getText())) {
            String query = "";
            openSearch(query, userIds);
        } else if (selectedUser == null) {
            resetToMessaging();
        }
    }

    /**
     * Copies each configured value onto the chip unless it is -1 or null. Spacing is split evenly
     * between the left and right margins, for example 8 gives 4 and 4.
     */
    private class ChipConfigurator implements com.hootsuite.nachos.chip.ChipCreator<ChipSpan> {

        @Override
        public void configureChip(ChipSpan chip, ChipConfiguration chipConfiguration) {

            int chipSpacing = chipConfiguration.getChipSpacing();
            ColorStateList chipBackground = chipConfiguration.getChipBackground();
            int chipTextColor = chipConfiguration.getChipTextColor();
            int chipTextSize = chipConfiguration.getChipTextSize();
            int chipHeight = chipConfiguration.getChipHeight();
            int chipVerticalSpacing = chipConfiguration.getChipVerticalSpacing();
            int maxAvailableWidth = chipConfiguration.getMaxAvailableWidth();

            if (chipSpacing != -1) {
                chip.setLeftMargin(chipSpacing / 2);
                chip.setRightMargin(chipSpacing / 2);
            }

            if (chipBackground != null) {
                chip.setBackgroundColor(chipBackground);
            }

            if (chipTextColor != -1) {
                chip.setTextColor(chipTextColor);
            }

            if (chipTextSize != -1) {
                chip.setTextSize(chipTextSize);
            }

            if (chipHeight != -1) {
                chip.setChipHeight(chipHeight);
            }

            if (chipVerticalSpacing != -1) {
                chip.setVerticalPadding(chipVerticalSpacing);
            }

            if (maxAvailableWidth != -1) {
                chip.setMaxWidth(maxAvailableWidth);
            }

            chip.setIconOnStart(true);
        }

        @Override
        public ChipSpan createChip(Context context, ChipSpan o) {
            return new ChipSpan(context, o);
        }

        /**
         * The text and data arguments are not used; the user always comes from selectedUser.
         * Without a cached avatar, an initials drawable is drawn into a 156×156 bitmap. The user
         * becomes the chip's data, which the click popup and the id lists read back.
         */
        @Override
        public ChipSpan createChip(Context context, CharSequence text, Object data) {
            User user = selectedUser != null ? selectedUser : null;
            Drawable avatarDrawable;
            if(avatarCache.get(user.getId()) != null){
                avatarDrawable = avatarCache.get(user.getId());
            } else {
                avatarDrawable = new AvatarDrawable(AvatarDraweeView.initials(user.getName()), AvatarDraweeView.colorForName(user.getName()).intValue());

                Bitmap btmp = Bitmap.createBitmap(156, 156, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(btmp);
                avatarDrawable.setBounds(0, 0, 156, 156);
                avatarDrawable.draw(canvas);

                avatarDrawable = new BitmapDrawable(btmp);
            }

            return new ChipSpan(context, user.getName(), avatarDrawable, user);
        }
    }

    /**
     * Fresco's decoded-image fetch delivers its result on the calling executor. The avatar is used
     * only after the data source reports it has finished with a non-null bitmap.
     */
    private void loadAvatarChip(User user){
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(user.getAvatarUrl()))
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, getApp().getApplicationContext());

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (dataSource.isFinished() && bitmap != null) {
                    // Results arrive on the calling executor's thread, so chip and view work is
                    // posted to the main looper. The bitmap is only valid here, so a copy is posted.
                    Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        androidx.core.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bitmapCopy);
                        roundedBitmapDrawable.setCircular(true);
                        avatarCache.put(user.getId(),roundedBitmapDrawable);

                        List<com.hootsuite.nachos.chip.Chip> spans = chipInput.getAllChips();
                        // The loaded avatar is applied to the most recently added chip when it
                        // belongs to this user.
                        if (spans.isEmpty()) {
                            return;
                        }
                        // Only the newest chip is rebuilt. It is turned back into text, literal
                        // text is appended, and chipify runs again with selectedUser set, so
                        // createChip now finds the cached avatar.
                        com.hootsuite.nachos.chip.Chip chip = spans.get(spans.size() - 1);
                        int lastId = ((User) chip.getData()).getId();
                        if (lastId != user.getId()) {
                            return;
                        }
                        selectedUser = user;
                        chipInput.getChipTokenizer().revertChipToToken(chip, chipInput.getText());
                        suppressTextWatcher = true;
                        chipInput.getText().append("asd");
                        suppressTextWatcher = false;
                        chipInput.chipifyAllUnterminatedTokens();

                        selectedUser = null;
                    });
                }
            }

            // A failed load leaves the chip with its initials avatar.
            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * The query and the chipped ids become the search fragment's arguments. A chosen profile
     * becomes a chip, and the container then switches to messaging.
     */
    private void openSearch(String tokenString, int[] ids) {
        SearchConversatoionFragment searchConversatoionFragment = new SearchConversatoionFragment();
        searchConversatoionFragment.setResultListener(profile -> {
            addProfileChip(profile);
            resetToMessaging();
        });
        showFragment(searchConversatoionFragment, SearchConversatoionFragment.newInstance(tokenString, ids));
    }


    /**
     * Collects user ids in chip order and removes the current container fragment before
     * MessagingFragment is shown with those ids.
     */
    private void resetToMessaging() {
        List<com.hootsuite.nachos.chip.Chip> spans = chipInput.getAllChips();
        int[] userIds = new int[spans.size()];
        for (int i = 0; i < userIds.length; i++) {
            com.hootsuite.nachos.chip.Chip span = spans.get(i);
            User user = (User) span.getData();
            userIds[i] = user.getId();
        }

        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.container);
        if (currentFragment != null) {
            FragmentTransaction tran = getChildFragmentManager().beginTransaction();
            tran.remove(currentFragment);
            tran.commit();
        }
        showMessaging(userIds);
    }

    private void showMessaging(int[] ids) {
        showFragment(new MessagingFragment(), MessagingFragment.newInstance(ids, null));
    }

    private void showFragment(Fragment fragment, Bundle bundle) {
        FragmentTransaction tran = getChildFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        tran.replace(R.id.container, fragment);
        tran.commit();
    }

    /**
     * Cuts the range [start, start + count) and appends it at the end. For example, "ab" typed at
     * 3 in a 10-character text moves to positions 8 and 9. The caret then goes to the end; an
     * out-of-range selection is ignored, and the watcher flag is reset either way.
     */
    public void replaceChipText(int start, int before, int count) {
        suppressTextWatcher = true;
        Editable oldEditableText = chipInput.getText();
        int start2 = start + count;
        Editable newEditableText = Editable.Factory.getInstance().newEditable(oldEditableText);

        CharSequence newInsertedSequence = newEditableText.subSequence(start, start2);
        newEditableText.delete(start, start2);
        newEditableText.append(newInsertedSequence);
        chipInput.setText(newEditableText);
        try {
            chipInput.setSelection(newEditableText.length());
        } catch (IndexOutOfBoundsException e) {
        } finally {
            suppressTextWatcher = false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The chip field handles back first; only if it declines does the base fragment get the
        // press.
        if (chipInput.onBackPressed())
            return true;
        else
            return super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The content starts as an empty search with no ids, committed to the container before any
        // view exists.
        super.onCreate(savedInstanceState);
        String tokenStr = "";
        int[] ids = {};
        openSearch(tokenStr, ids);
        debounceHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Stops any delayed search from opening a fragment after this one is destroyed.
        debounceHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the chip field's focus and hides the keyboard whenever the screen stops.
        chipInput.clearFocus();
        getApp().hideKeyboard();
    }

    @Override
    public View getToolbarView() {
        return chipInput;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

}
