/*
 * Lets the user write a new discussion post or edit an existing one, sends it to the web service
 * and updates local state. The static builders pack a post's fields or a tag string into
 * arguments. onCreate reads the mode, the post id and an optional author override. onCreateView
 * wires the inputs and calls populateFromArguments last, once every view and the tag watcher
 * exist. Validation gates the post button; on success the Post is either registered and opened
 * (create) or stamped with modifier details (edit). The attach menu and onActivityResult share
 * request code 31790 to append picked data to the message.
 */
package com.ralritec.app.ui.discussion;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GravityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.playground.CodePickerFragment;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.app.views.UnselectableNachoTextView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.Post;
import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.ParamMap;

import app.courses.CurrentUser;
import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DiscussionPostFragment extends AppFragment implements View.OnClickListener {
    private boolean editMode;
    /**
     * In edit mode this is the instance fetched from the data store in onCreate, so the success
     * handler changes that shared object; in create mode it stays null until the server returns
     * the new post.
     */
    private Post post;
    private int postId;
    private TextInputLayout titleLayout;
    private EditText titleInput;
    private MentionAutoComlateView postInput;
    private TextInputLayout tagsLayout;
    private UnselectableNachoTextView tagsInput;
    /**
     * Holds the last tag prefix sent to Discussion/GetTags; searchTags compares against it, so
     * repeated watcher callbacks for the same token send only one request.
     */
    private String lastTagQuery = "";
    private Button postButton;
    /**
     * Non-null only when the arguments come from buildEditRequest for a post owned by another
     * user. It switches the page title, the header avatar and name, and whose details are written
     * onto the saved post.
     */
    private String authorName;

    /**
     * The title and message are restored only in edit mode, while tags are restored in both modes.
     * The tag string is split on single whitespace characters into chips, so "java android"
     * becomes two chips; a null or blank string leaves the chip field empty.
     */
    private void populateFromArguments() {
        Bundle arguments = getArguments();
        if (editMode) {
            this.titleInput.setText(arguments.getString("title"));
            this.postInput.setTextWithTags(arguments.getString("message"));
        }
        String string = (arguments == null || arguments.getString("tags") == null) ? null : arguments.getString("tags");
        List arrayList = new ArrayList();
        if (!StringUtils.isBlank(string)) {
            arrayList.addAll(Arrays.asList(string.split("\\s")));
            this.tagsInput.setText(arrayList);
        }
    }

    /**
     * Builds the edit screen's arguments. Tags are joined with single spaces, which is the form
     * populateFromArguments splits back into chips.
     */
    public static Destination buildEditRequest(Post post) {
        BundleBuilder bundleBuilder = new BundleBuilder();
        bundleBuilder.putInt("id", post.getId());
        bundleBuilder.putBoolean("edit", true);
        bundleBuilder.putString("title", post.getTitle());
        bundleBuilder.putString("message", post.getMessage());
        bundleBuilder.putString("tags", TextUtils.join(" ", post.getTags()));
        // Author fields are added only when the post's user id differs from the signed-in user's
        // id; their presence is what onCreate reads as authorName.
        if (post.getUserId() != App.getInstance().getUserManager().getUserId()) {
            bundleBuilder.putString("authorName", post.getUserName());
            bundleBuilder.putString("authorAvatar", post.getAvatarUrl());
            bundleBuilder.putString("authorBadge", post.getBadge());
            bundleBuilder.putInt("authorUserId", post.getUserId());
        }
        SimpleDestination destination = SimpleDestination.of(DiscussionPostFragment.class);
        destination.withArgs(bundleBuilder.getBundle());
        return destination;
    }

    /**
     * Opens the create screen with the given space-separated tags pre-filled. With no "edit" key
     * the fragment runs in create mode, and postId reads as 0.
     */
    public static Destination buildTagsRequest(String tags) {
        SimpleDestination destination = SimpleDestination.of(DiscussionPostFragment.class);
        BundleBuilder bundleBuilder = new BundleBuilder();
        bundleBuilder.putString("tags", tags);
        destination.withArgs(bundleBuilder.getBundle());
        return destination;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.editMode = arguments.getBoolean("edit", false);
            this.postId = arguments.getInt("id");
            this.authorName = getArguments().getString("authorName");
        }
        // The edit target is looked up in the data store by Post.class alone, not by postId.
        this.post = this.editMode ? getApp().getDataStore().get(Post.class) : null;
        if (this.editMode) {
            if (this.authorName == null) {
                setTitleRes(R.string.page_title_discussion_edit);
            } else {
                setTitleRes(R.string.page_title_discussion_edit_mod);
            }
        } else {
            setTitleRes(R.string.page_title_discussion_post);
        }
        getLifecycle().addObserver(new TimeTrackerObserver("qaDiscussions"));
    }

    /**
     * Paired with onResume: input focus begins when the page resumes and ends when it pauses, on
     * whichever activity is current at that moment.
     */
    @Override
    public void onPause() {
        super.onPause();
        getApp().getCurrentActivity().endInputFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getCurrentActivity().beginInputFocus();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_discussion_post, viewGroup, false);
        AvatarDraweeView avatarDraweeView = (AvatarDraweeView) inflate.findViewById(R.id.write_page_avatar);
        TextView textView = (TextView) inflate.findViewById(R.id.write_page_user_name);
        this.titleLayout = (TextInputLayout) inflate.findViewById(R.id.input_layout_title);
        this.titleInput = (EditText) inflate.findViewById(R.id.input_title);
        this.postInput = (MentionAutoComlateView) inflate.findViewById(R.id.input_post);
        this.tagsLayout = (TextInputLayout) inflate.findViewById(R.id.input_layout_tags);
        this.tagsInput = (UnselectableNachoTextView) inflate.findViewById(R.id.input_tags);
        // Space and newline each close the current token into a chip, matching the whitespace
        // split used when restoring tags.
        this.tagsInput.addChipTerminator(' ', 0);
        this.tagsInput.addChipTerminator('\n', 0);
        this.tagsInput.setPasteBehavior(0);
        this.postButton = (Button) inflate.findViewById(R.id.write_page_post_btn);
        View attachButton = inflate.findViewById(R.id.attach_button);
        attachButton.setOnClickListener(this);
        // Mention lookups are scoped by postId, which is 0 when creating a post.
        this.postInput.setHelper(new MentionSearch(getApp(), "Discussion/SearchMentionUsers", this.postId, null));
        // Keep the scrollable post input from handing its touch stream to the parent until the gesture ends
        this.postInput.setOnTouchListener((view, motionEvent) -> {
            if (view.getId() == R.id.input_post) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if ((motionEvent.getAction() & 255) == 1) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return false;
        });
        // Turning off horizontal scrolling with an unlimited line count lets long titles wrap onto
        // extra lines instead of scrolling sideways.
        this.titleInput.setHorizontallyScrolling(false);
        this.titleInput.setMaxLines(Integer.MAX_VALUE);
        // Losing focus runs validateInputs(true), which with that argument only clears an error
        // once the field becomes valid and never sets a new one. Errors are first shown by the
        // post button, which passes false.
        this.titleInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                validateInputs(true);
            }
        });
        this.tagsInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                validateInputs(true);
            }
        });
        // With an override, the header shows the other author's name, badge and avatar from the
        // arguments; otherwise it shows the signed-in user's profile.
        if (this.authorName != null) {
            avatarDraweeView.setName(this.authorName);
            String badge = getArguments().getString("authorBadge");
            avatarDraweeView.setBadge(badge);
            avatarDraweeView.setImageURI(getArguments().getString("authorAvatar"));
            textView.setText(BadgeUtils.getBadgedName(getContext(), this.authorName, badge));
        } else {
            CurrentUser userManager = getApp().getUserManager();
            avatarDraweeView.setUser(userManager.getProfile());
            avatarDraweeView.setImageURI(userManager.getAvatarUrl());
            textView.setText(BadgeUtils.getBadgedName(getContext(), userManager.getProfile()));
        }
        if (this.editMode) {
            this.postButton.setText(R.string.action_save);
        }
        // Nothing is sent unless validateInputs(false) passes, and that call also displays any
        // title or tag error. Edit requests add the post id and go to Discussion/EditPost; new
        // posts go to Discussion/CreatePost.
        this.postButton.setOnClickListener(view -> {
            if (validateInputs(false)) {
                String action;
                ParamMap params = ParamMap.create();
                if (this.editMode) {
                    params.add("id", this.postId);
                    action = "Discussion/EditPost";
                } else {
                    action = "Discussion/CreatePost";
                }
                // Tags are the chip and unterminated token values with duplicates removed, so a
                // typed tag without a trailing space is still sent.
                List tags = StringUtils.removeDuplicates(this.tagsInput.getChipAndTokenValues());
                params.add("title", this.titleInput.getText().toString().trim());
                params.add("message", this.postInput.getTextWithTags().trim());
                params.add("tags", tags);
                // The button stays disabled while the request is in flight and is re-enabled only
                // on failure, which blocks a second submission.
                setPostEnabled(false);
                LoadingDialog loadingDialog = new LoadingDialog();
                loadingDialog.showDialog(getChildFragmentManager());
                getApp().getWebService().request(DiscussionPostResult.class, action, params, discussionPostResult -> {
                    loadingDialog.dismiss();
                    if (discussionPostResult.isSuccessful()) {
                        getApp().getContentCache().recordAction("new-question");
                        // Create mode takes the server's post as it is; edit mode copies only the
                        // title and message onto the stored instance.
                        if (this.post == null) {
                            this.post = discussionPostResult.getPost();
                        } else {
                            this.post.setTitle(discussionPostResult.getPost().getTitle());
                            this.post.setMessage(discussionPostResult.getPost().getMessage());
                        }
                        // Author details come from the override arguments when present, otherwise
                        // from the signed-in user, so the post carries the original author rather
                        // than the editor.
                        if (this.authorName != null) {
                            this.post.setUserId(getArguments().getInt("authorUserId"));
                            this.post.setUserName(this.authorName);
                            this.post.setAvatarUrl(getArguments().getString("authorAvatar"));
                        } else {
                            CurrentUser userManager = getApp().getUserManager();
                            this.post.setUserId(userManager.getUserId());
                            this.post.setUserName(userManager.getUserName());
                            this.post.setLevel(userManager.getProfile().getLevel());
                            this.post.setBadge(userManager.getBadge());
                            this.post.setAccessLevel(userManager.getAccessLevel());
                            this.post.setAvatarUrl(userManager.getAvatarUrl());
                        }
                        this.post.setTags(tags);
                        // A new post is marked as followed, registered in the data store and
                        // opened in its thread after a back target is recorded. An edit instead
                        // records who changed it and when, then clears the back stack.
                        if (!this.editMode) {
                            this.post.setFollowing(true);
                            getApp().getCurrentActivity().recordBackTarget();
                            getApp().getDataStore().register(this.post);
                            navigateToDestinationDelayed(DiscussionThreadFragment.newPostScreenWithBackstack(this.post.getId(), false));
                        } else {
                            this.post.setModifyUserId(getApp().getUserManager().getUserId());
                            this.post.setModifyUserName(getApp().getUserManager().getUserName());
                            this.post.setModifyDate(new Date());
                            clearBackStack();
                        }
                    } else {
                        // Any unsuccessful result re-enables the button and shows the
                        // no-connection dialog, whatever the cause.
                        setPostEnabled(true);
                        MessageDialog.showNoConnectionError(getContext(), getChildFragmentManager());
                    }
                });
            }
        });
        this.tagsInput.addTextChangedListener(new TextWatcher() {
            // Set when the next afterTextChanged call comes from our own edit and must be ignored
            private boolean skipNextChange;

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The inserted text runs from start i for i3 characters.
                CharSequence subSequence = charSequence.subSequence(i, i3 + i);
                CharSequence filtered = DiscussionPostFragment.this.filterAllowedChars(subSequence);
                // An insertion longer than 24 characters sets the skip flag, so the next
                // afterTextChanged does not chipify for that change. For example, pasting 30
                // printable characters skips the long-token check.
                if (subSequence.length() > 24) {
                    this.skipNextChange = true;
                }
                // If filtering removed anything, the inserted range is replaced by the filtered
                // characters and the method returns before any tag search. The replace call itself
                // fires this watcher again with the cleaned text.
                if (filtered.length() < subSequence.length()) {
                    this.skipNextChange = true;
                    DiscussionPostFragment.this.tagsInput.getText().replace(i, i3 + i, filtered);
                    return;
                }
                // Look up suggestions for the token that contains the cursor
                for (String str : DiscussionPostFragment.this.tagsInput.getTokenValues()) {
                    // Each token is located in the full text by its first occurrence. A search
                    // starts for the first token whose span, end inclusive, contains the edit
                    // start. For example, token "andr" found at index 5 matches an edit starting
                    // at 8, since 5 <= 8 <= 9.
                    int indexOf = charSequence.toString().indexOf(str);
                    if (indexOf <= i && i <= str.length() + indexOf) {
                        DiscussionPostFragment.this.searchTags(str);
                        return;
                    }
                }
            }

            public void afterTextChanged(Editable editable) {
                // The flag covers exactly one afterTextChanged call and is cleared here.
                if (this.skipNextChange) {
                    this.skipNextChange = false;
                    return;
                }
                for (String token : DiscussionPostFragment.this.tagsInput.getTokenValues()) {
                    // A token of 24 or more characters triggers tagsInput.chipifyAllUnterminatedTokens(), and the scan stops
                    // at the first such token.
                    if (token.length() >= 24) {
                        DiscussionPostFragment.this.tagsInput.chipifyAllUnterminatedTokens();
                        return;
                    }
                }
            }
        });
        populateFromArguments();
        return inflate;
    }

    /**
     * Builds a copy holding only the characters StringUtils.isPrintable accepts; the watcher
     * detects removal by comparing its length with the input's.
     */
    private CharSequence filterAllowedChars(CharSequence charSequence) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < charSequence.length(); i++) {
            char charAt = charSequence.charAt(i);
            if (StringUtils.isPrintable(charAt)) {
                stringBuilder.append(charAt);
            }
        }
        return stringBuilder;
    }

    /**
     * Besides toggling the button, swaps its text color between the theme's colored text attribute
     * and gray so the disabled state is visible.
     */
    private void setPostEnabled(boolean enabled) {
        this.postButton.setEnabled(enabled);
        if (enabled) {
            this.postButton.setTextColor(ColorUtils.resolveThemeColor(this.postButton.getContext(), R.attr.textColorPrimaryColoredDark));
        } else {
            this.postButton.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Requests suggestions only when the query differs from the last one. The response is dropped
     * once the view is no longer active, and a failed response installs an empty adapter, which
     * replaces earlier suggestions.
     */
    private void searchTags(String query) {
        if (!query.equals(this.lastTagQuery)) {
            this.lastTagQuery = query;
            getApp().getWebService().request(DiscussionPostResult.class, "Discussion/GetTags", ParamMap.create().add("query", query), discussionPostResult -> {
                if (isViewActive()) {
                    List arrayList = new ArrayList();
                    if (discussionPostResult.isSuccessful()) {
                        arrayList.addAll(discussionPostResult.getTags());
                    }
                    ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), R.layout.view_discussion_autocomplete, arrayList);
                    this.tagsInput.setAdapter(arrayAdapter);
                    arrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns false if the title is blank, the tag field is blank, or there are more than 10
     * chips; for example, 11 chips gives the max-tags error. Each layout's error is set whenever
     * showErrors is false; when it is true, an error is only cleared once the field is valid.
     */
    private boolean validateInputs(boolean showErrors) {
        boolean valid = true;
        String titleError = null;
        String tagsError = null;
        boolean isBlank = StringUtils.isBlank(this.titleInput.getText().toString());
        if (isBlank) {
            titleError = getString(R.string.discussion_post_title_error);
            valid = false;
        }
        if (!showErrors || titleError == null) {
            this.titleLayout.setError(titleError);
        }
        // The count limit looks at chips only, while posting sends chips plus unterminated tokens.
        if (StringUtils.isBlank(this.tagsInput.getText())) {
            tagsError = getString(R.string.discussion_post_invalid_tags);
            valid = false;
        } else if (this.tagsInput.getAllChips().size() > 10) {
            tagsError = getString(R.string.discussion_post_invalid_tags_max);
            valid = false;
        }
        if (!showErrors || tagsError == null) {
            this.tagsLayout.setError(tagsError);
        }
        return valid;
    }

    /**
     * The attach button opens a menu whose two handled items share request code 31790, so both
     * pickers' results arrive in onActivityResult.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.attach_button) {
            PopupMenu popupMenu = new PopupMenu(getContext(), view);
            popupMenu.setGravity(GravityCompat.START);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.discussion_post_insert_menu, menu);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_insert_code:
                        // Code insertion requires the code playground level to be unlocked.
                        // Otherwise a locked toast is shown when the host is a BaseActivity, and
                        // the item counts as handled either way.
                        if (getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
                            navigateForResult(CodePickerFragment.class, 31790);
                        } else if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).showLockedToast();
                        }
                        return true;
                    case R.id.action_insert_post:
                        navigateForResult(PostPickerFragment.class, 31790);
                        return true;
                    default:
                        return false;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Accepts only results for request code 31790 that carry a data URI. It appends the URI's
     * string to the message, preceded by a newline when the message already has non-blank text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 31790 && intent != null && intent.getData() != null) {
            Editable text = this.postInput.getText();
            if (!StringUtils.isBlank(text)) {
                text.append("\n");
            }
            text.append(intent.getData().toString());
        }
    }
}
