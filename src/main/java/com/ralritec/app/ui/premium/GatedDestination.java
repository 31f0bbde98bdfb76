/*
 * Describes a screen that only pro users may open, holding the target class and the resources
 * shown to everyone else. resolveFragment picks the real target for an active pro user. For anyone
 * else it picks a ProPlaceholderFragment whose arguments carry the icon, name, title, description
 * and impression id.
 */
package com.ralritec.app.ui.premium;

import app.bundle.BundleBuilder;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;

public class GatedDestination {

    private Class<?> target;
    private int iconRes;
    private int nameRes;
    private int titleRes;
    private int descRes;
    private String impressionId;

    public GatedDestination(Class<?> target, int iconRes, int nameRes, int titleRes, int descRes, String impressionId) {
        this.target = target;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.impressionId = impressionId;
    }

    public Destination resolveFragment() {
        if (App.getInstance().getUserManager().isProActive()) {
            return SimpleDestination.of(target);
        }

        SimpleDestination destination = SimpleDestination.of(ProPlaceholderFragment.class);
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("icon_res", iconRes);
        builder.putInt("name_res", nameRes);
        builder.putInt("title_res", titleRes);
        builder.putInt("desc_res", descRes);
        builder.putString("impression_id", impressionId);
        destination.withArgs(builder.getBundle());
        return destination;
    }

    public void redirectIfNotPro(AppFragment owner) {
        if (!owner.isViewActive())
            return;

        // The pro state is read before fetching so the fetched user can be compared with it.
        // Navigation happens only when the fetch succeeds, the view is still active and the two
        // states differ. It goes wherever resolveFragment points at that moment.
        boolean currentProState = owner.getApp().getUserManager().isProActive();
        owner.getApp().getUserManager().fetchUser((response) -> {
            if (response.isSuccessful() && owner.isViewActive()) {

                if (response.getUser().isPro() != currentProState) {
                    //redirect
                    owner.navigateToDestinationDelayed(resolveFragment());
                }
            }
        });
    }
}
