/*
 * Routes profile links. If segment 1 is wizard, the profile wizard opens, optionally at a named
 * page. Everything else goes through section routing, which takes a user id from segment 1 or,
 * without one, the current user's id, then chooses a list, overview section or profile page from
 * the words after it. Unmatched shapes end on that user's plain profile, so section routing
 * returns false only when no positive user id is found.
 */
package com.ralritec.app.ui.deeplink;

import android.os.Bundle;

import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.navigation.ProfileDestination;
import com.ralritec.app.ui.profile.background.certificate.CertificateListFragment;
import com.ralritec.app.ui.profile.background.education.EducationListFragment;
import com.ralritec.app.ui.profile.background.work.WorkExperienceListFragment;
import com.ralritec.app.ui.profile.overview.OverviewFragment;
import com.ralritec.app.ui.profile.wizard.ProfileWizardFragment;
import com.ralritec.core.models.profile.OverviewSection;
import com.ralritec.core.models.profile.ProfileWizardPage;

import java.util.List;

public class ProfileHandler implements DeepLinkHandler {

    private boolean routeProfileSection(List<String> pathSegments, BaseActivity activity) {
        // offset is the index just before the section words: 1 after an explicit id and 0 without
        // one. So offset + 1 and offset + 2 point at the same words in both link forms.
        int offset = 1;
        int userId = DeepLinkRouter.parseSegmentId(pathSegments, 1);
        // Without an id segment the link points to the current user's profile.
        if (userId == 0) {
            // In profile/about/experience, parsing about gives 0, so the current user's id is used
            // with offset 0.
            userId = activity.getApp().getUserManager().getUserId();
            offset = 0;
        }
        // An id segment such as -5 is kept and rejected here, as is a non-positive current user
        // id.
        if (userId <= 0)
            return false;

        // Three segments from the offset on: profile/123/about/experience has size 4 = 1 + 3 and
        // opens WorkExperienceListFragment with profile_id 123.
        if (pathSegments.size() == offset + 3) {
            Class<? extends AppFragment> className = null;

            if ("about".equals(pathSegments.get(offset + 1))) {
                switch (pathSegments.get(offset + 2)) {
                    case "experience":
                        className = WorkExperienceListFragment.class;
                        break;
                    case "education":
                        className = EducationListFragment.class;
                        break;
                    case "certificates":
                        className = CertificateListFragment.class;
                        break;
                    // projects and create open overview sections directly instead of a list
                    // fragment.
                    case "projects":
                        activity.navigateTo(OverviewFragment.newInstanceWithSection(userId, OverviewSection.PROJECTS));
                        return true;
                    case "create":
                        activity.navigateTo(OverviewFragment.newInstanceWithSection(userId, OverviewSection.BACKGROUND));
                        return true;
                }
                // An unknown about word leaves className null and continues to the activity check
                // and then the plain profile.
                if (className != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("profile_id", userId);
                    activity.openFragmentWithArgs(className, bundle);
                    return true;
                }
            }

            if ("activity".equals(pathSegments.get(offset + 1))) {
                ProfileDestination profileDestination = ProfileDestination.create();
                profileDestination.withId(userId);
                // Known words pick profile pages 1, 3, 4, 5, 6 or 8; any other word opens the
                // profile at its default page.
                switch (pathSegments.get(offset + 2)) {
                    case "codes":
                        profileDestination.withPage(1);
                        break;
                    case "posts":
                        profileDestination.withPage(3);
                        break;
                    case "questions":
                        profileDestination.withPage(4);
                        break;
                    case "answers":
                        profileDestination.withPage(5);
                        break;
                    case "comments":
                        profileDestination.withPage(6);
                        break;
                    case "lessons":
                        profileDestination.withPage(8);
                        break;
                }

                activity.navigateTo(profileDestination);
                return true;
            }
        }

        // Two segments from the offset on, such as profile/skills for the current user, open the
        // skills or about overview section.
        if (pathSegments.size() == offset + 2) {
            OverviewSection section = null;
            switch (pathSegments.get(offset + 1)) {
                // completeness and activity, like unknown words, leave section null and end on the
                // plain profile.
                case "completeness":
                    break;
                case "skills":
                    section = OverviewSection.SKILLS;
                    break;
                case "about":
                    section = OverviewSection.ABOUT;
                    break;
                case "activity":
                    break;
            }
            if (section != null) {
                activity.navigateTo(OverviewFragment.newInstanceWithSection(userId, section));
                return true;
            }
        }

        // This is the fallback for every other shape, including a bare profile link.
        ProfileDestination profileDestination = ProfileDestination.create();
        profileDestination.withId(userId);

        activity.navigateTo(profileDestination);
        return true;
    }

    private boolean routeProfileWizard(List<String> pathSegments, BaseActivity activity) {
        // summary, background and skills in segment 2 select the BIO, BACKGROUND and SKILLS pages.
        // Any other word, or no segment 2, opens the wizard at its default page.
        if (pathSegments.size() > 2) {
            String page = pathSegments.get(2);
            ProfileWizardPage wizardPage = null;
            switch (page) {
                case "summary":
                    wizardPage = ProfileWizardPage.BIO;
                    break;
                case "background":
                    wizardPage = ProfileWizardPage.BACKGROUND;
                    break;
                case "skills":
                    wizardPage = ProfileWizardPage.SKILLS;
                    break;
            }
            if (wizardPage != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("page", wizardPage);
                activity.openFragmentWithArgs(ProfileWizardFragment.class, bundle);
            } else {
                activity.openFragment(ProfileWizardFragment.class);
            }
        } else {
            activity.openFragment(ProfileWizardFragment.class);
        }
        return true;
    }

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        // Only segment 1 is checked, so profile/123/wizard goes to section routing, not the
        // wizard.
        if (pathSegments.size() > 1 && "wizard".equals(pathSegments.get(1)))
            return routeProfileWizard(pathSegments, activity);
        return routeProfileSection(pathSegments, activity);
    }
}
