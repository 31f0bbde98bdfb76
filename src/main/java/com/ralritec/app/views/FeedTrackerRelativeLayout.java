/*
 * Sends one post-impression request once this layout has stayed at least 60% visible for two
 * seconds. A runnable polls every second on the view's own message queue, using visibleSince as
 * the start of the current visible streak and impressionSent to stop polling. Polling starts on
 * attach or when setId supplies a post id.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.ralritec.app.App;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;

public class FeedTrackerRelativeLayout extends RelativeLayout {
    private int postId;
    private boolean impressionSent;
    private long visibleSince;
    private Runnable impressionChecker = new Runnable() {
        @Override
        public void run() {
            // No detach override exists; a detached view stops the chain here on its next tick
            // without reposting.
            if (!ViewCompat.isAttachedToWindow(FeedTrackerRelativeLayout.this)) {
                visibleSince = 0;
                return;
            }
            Rect r = new Rect();
            if (getGlobalVisibleRect(r)) {
                // Example: a 500-pixel-tall layout needs at least 300 pixels on screen.
                int picHeightThresh = getHeight() * 60 / 100;
                if (picHeightThresh <= r.height()) {
                    if (visibleSince == 0)
                        visibleSince = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - visibleSince >= 2000) {
                        // Marked sent before the request, and the empty callback ignores the
                        // result, so a failed request is not retried.
                        impressionSent = true;
                        App.getInstance().getWebService().request(ServiceResult.class, "Profile/AddPostImpression", ParamMap.create()
                                .add("postId", postId), serviceResult -> {
                        });
                    }
                } else {
                    visibleSince = 0;
                }
            } else {
                visibleSince = 0;
            }
            if (!impressionSent) {
                postDelayed(impressionChecker, 1000);
            }
        }
    };

    public FeedTrackerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (postId > 0 && !impressionSent) {
            // Removing first keeps a single polling chain when attach happens again.
            removeCallbacks(impressionChecker);
            post(impressionChecker);
        }
    }

    /**
     * The post id is stored here and not passed to super, so the view id is unchanged. Resetting
     * impressionSent and the visibility timing lets a reused view track a new post from the start.
     */
    @Override
    public void setId(int postId) {
        this.postId = postId;
        this.impressionSent = false;
        this.visibleSince = 0;
        // When detached, onAttachedToWindow starts polling later instead.
        if (ViewCompat.isAttachedToWindow(this)) {
            removeCallbacks(impressionChecker);
            post(impressionChecker);
        }
    }


}
