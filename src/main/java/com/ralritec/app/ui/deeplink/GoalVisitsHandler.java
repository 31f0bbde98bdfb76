/*
 * Maps the nearby, goal and visits keys to their destinations. The router sends all three here,
 * and segment 0 tells which one arrived.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.follow.NearbyLearnersFragment;
import com.ralritec.app.ui.follow.ProfileVisitorsFragment;
import com.ralritec.app.ui.goals.GoalsFragment;

import java.util.List;

public class GoalVisitsHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        // The segment is compared exactly as written, while the router lower-cases its lookup key.
        // So Nearby reaches this handler but matches no case and returns false.
        switch (pathSegments.get(0)) {
            case "nearby":
                activity.navigateTo(NearbyLearnersFragment.DESTINATION.resolveFragment());
                return true;
            case "goal":
                activity.navigateTo(GoalsFragment.PERK_INFO.resolveFragment());
                return true;
            case "visits":
                activity.navigateTo(ProfileVisitorsFragment.DESTINATION.resolveFragment());
                return true;
        }
        return false;
    }
}
