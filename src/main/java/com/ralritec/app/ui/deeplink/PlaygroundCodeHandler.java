/*
 * Handles links on the code.learnapp.example host. A first path segment of at least 12 characters
 * opens that public code, a positive number opens that sample, and anything else falls back to the
 * parent's playground handling.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.core.models.AppUnlockLevel;

import java.util.List;

public class PlaygroundCodeHandler extends PlaygroundHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        if (activity.getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)) {
            if (pathSegments.size() > 0) {
                String code = pathSegments.get(0).trim();
                // Length is checked on the trimmed segment before any parse, so a 12-digit number
                // is taken as a public id, not a sample.
                if (code.length() >= 12) {
                    activity.navigateTo(CodeSession.forPublicId(code));
                    return true;
                }
                try {
                    int sampleId = Integer.parseInt(pathSegments.get(0));
                    if (sampleId > 0) {
                        activity.navigateTo(CodeSession.forSample(sampleId));
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // Not a sample id; fall back to the playground.
                }
            }
        } else {
            activity.showLockedToast();
        }
        // The parent checks the unlock level again and then opens the playground list or shows the
        // locked toast.
        return super.handle(pathSegments, activity);
    }
}
