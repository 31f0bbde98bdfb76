/*
 * Routes a premium deep link to the subscription screen, passing a suffix built from the link when
 * it has exactly two path segments.
 */
package com.ralritec.app.ui.deeplink

import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment

class PremiumLinkHandler : DeepLinkHandler {

    override fun handle(pathSegments: List<String>, activity: BaseActivity): Boolean {
        if (pathSegments.size == 2) {
            // For segments "annual" and "20" the suffix becomes "annual-20".
            val (type, discount) = pathSegments
            activity.openFragmentWithArgs(ChooseSubscriptionFragment::class.java, ChooseSubscriptionFragment.buildArgsWithSuffix(
                true, "$type-$discount", "link"))
        } else {
            activity.openActivity(ChooseSubscriptionFragment::class.java)
        }
        // Reports the link as handled whatever the segment count.
        return true
    }

}
