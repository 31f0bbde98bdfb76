/*
 * Creates, edits and deletes feed posts and refreshes comment counts through the inherited web
 * service. Outcomes are reported as currentPage values, and changed items are published on three
 * events. Callers first store an optional background and an optional image. The submit methods
 * then upload the stored image, if there is one, before they send the create or edit request with
 * the resulting URL.
 */
package com.ralritec.app.ui.post;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.ralritec.app.ui.base.BaseViewModel;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.PostBackground;
import com.ralritec.core.models.UserPost;
import com.ralritec.core.web.FeedPostResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.UserPostImageResult;
import com.ralritec.core.web.UserPostResult;

import app.courses.SingleLiveEvent;

public class PostViewModel extends BaseViewModel {

    private  final SingleLiveEvent<UserPost> postsLiveData = new SingleLiveEvent<>();
    private  final SingleLiveEvent<UserPost> deletedPostsLiveData = new SingleLiveEvent<>();
    private  final SingleLiveEvent<FeedItem> feedItemsLiveData = new SingleLiveEvent<>();
    private PostBackground background;

    private String uploadName;
    private byte[] imageBytes;

    public PostViewModel() {
        super();
    }

    private void createPost(String message, String imageUrl) {
        // A background is sent only for a post without an image, and only when its id is positive;
        // otherwise backgroundId is null. Example: background id 3 with imageUrl null sends 3,
        // while the same background with an uploaded URL sends null.
        Integer backgroundId = imageUrl == null && background != null && background.getId() > 0 ? background.getId() : null;
        webService.request(FeedPostResult.class, "Profile/CreatePost", ParamMap.create()
                .add("message", message)
                .add("backgroundId", backgroundId)
                .add("imageUrl", imageUrl), result -> {

            if (result.isSuccessful()) {
                this.feedItemsLiveData.setValue(result.getPost());
            }

            // This runs after the feed item is published, setting 4 on success and 18 on failure.
            this.currentPage.setValue(result.isSuccessful() ? 4 : 18);
        });
    }

    private interface UploadCallback {
        void onUploaded(boolean successful, String imageUrl);
    }

    private void uploadImage(String imageUrl, UploadCallback callback) {
        if (imageBytes == null) {
            // With nothing to upload, the given URL passes through unchanged as a success, so an
            // edit keeps its current image URL.
            callback.onUploaded(true, imageUrl);
        } else {
            // Every character other than a letter, digit, dot or hyphen becomes an underscore; for
            // example "my photo(1).jpg" becomes "my_photo_1_.jpg".
            uploadName = uploadName.replaceAll("[^a-zA-Z0-9.-]", "_");
            webService.request(UserPostImageResult.class, Uri.parse("Profile/UploadPostImage").buildUpon()
                .appendQueryParameter("name", uploadName)
                .toString(), imageBytes, result -> {
                    callback.onUploaded(result.isSuccessful(), result.getImageUrl());
                });
        }
    }

    private void editPost(int postId, String message, String imageUrl) {
        Integer backgroundId = imageUrl == null && background != null && background.getId() > 0 ? background.getId() : null;

        webService.request(UserPostResult.class, "Profile/EditPost", ParamMap.create()
                .add("id", postId)
                .add("message", message)
                .add("backgroundId", backgroundId)
                .add("imageUrl", imageUrl), result -> {
                    // Edits publish no item; only currentPage changes, to 7 on success or 8 on
                    // failure.
                    currentPage.setValue(result.isSuccessful() ? 7 : 8);
                });
    }

    public void submitNewPost(String message) {
        // The flow starts from a null URL, so a text-only post reaches createPost without an image
        // URL and can carry the background. A failed upload sets 18 without sending the create
        // request.
        uploadImage(null, (successful, imageUrl) -> {
            if (successful) {
                createPost(message, imageUrl);
            } else {
                this.currentPage.setValue(18);
            }
        });
    }

    public void submitEdit(int id, String message, String imageUrl) {
        // The post's current image URL is kept unless a new image is stored. A failed upload sets
        // 8, the same value as a failed edit.
        uploadImage(imageUrl, (successful, successImgUrl) -> {
            if (successful) {
                editPost(id, message, successImgUrl);
            } else {
                currentPage.setValue(8);
            }
        });
    }

    public PostBackground getBackground() {
        return background;
    }

    public LiveData<UserPost> getPostsLiveData() {
        return postsLiveData;
    }

    public void loadCommentCount(UserPost post) {
        webService.request(UserPostResult.class, "Discussion/GetPostCommentCount", ParamMap.create()
            .add("postId", post.getId()), result -> {
                if (result.isSuccessful()) {
                    // The count is written into the caller's post object, and that same instance
                    // is republished; nothing is published on failure.
                    post.setComments(result.getCount());
                    postsLiveData.setValue(post);
                }
            });
    }

    public LiveData<FeedItem> getFeedItemsLiveData() {
        return feedItemsLiveData;
    }

    public LiveData<UserPost> getDeletedPostsLiveData() {
        return deletedPostsLiveData;
    }

    public void deletePost(UserPost post) {
        // This sets 1 before the request. The result then sets 0 and right after it 5 or 6, so
        // observers receive the outcome value after 0.
        currentPage.setValue(1);
        webService.request(UserPostResult.class, "Profile/DeletePost", ParamMap.create().add("id", post.getId()), result -> {
            if (result.isSuccessful()) {
                this.deletedPostsLiveData.setValue(result.getPost());
            }

            currentPage.setValue(0);
            currentPage.setValue(result.isSuccessful() ? 5 : 6);
        });
    }

    public void setBackground(PostBackground background) {
        this.background = background;
    }

    public void setImage(String uploadName, byte[] imageBytes) {
        this.uploadName = uploadName;
        this.imageBytes = imageBytes;
    }
}
