/*
 * Maps the first path segment of a social-account deep link to a connect screen. Two names open
 * ConnectSocialAccountFragment with a connection type in its arguments, two others navigate to
 * UrlConnectAccountFragment built for that service, and any other name is left unhandled.
 */
package com.ralritec.app.ui.deeplink

import androidx.core.os.bundleOf
import com.ralritec.app.ui.accounts.ConnectSocialAccountFragment
import com.ralritec.app.ui.accounts.UrlConnectAccountFragment
import com.ralritec.app.ui.base.BaseActivity

class SocialLinkUrlHandler : DeepLinkHandler {

    override fun handle(pathSegments: List<String>, activity: BaseActivity): Boolean {
        // An empty segment list makes this index lookup throw IndexOutOfBoundsException instead of
        // reaching the else branch; matching is case-sensitive.
        when (pathSegments[0]) {
            "stackoverflow" -> {
                activity.openFragmentWithArgs(ConnectSocialAccountFragment::class.java, bundleOf(
                    "extraConnectionType" to "StackOverflow",
                ))
                return true
            }
            "github" -> {
                activity.openFragmentWithArgs(ConnectSocialAccountFragment::class.java, bundleOf(
                    "extraConnectionType" to "GitHub",
                ))
                return true
            }
            "fcc" -> {
                activity.navigateTo(UrlConnectAccountFragment.newInstance("FreeCodeCamp"))
                return true
            }
            "linkedin" -> {
                activity.navigateTo(UrlConnectAccountFragment.newInstance("LinkedIn"))
                return true
            }
            else -> return false
        }
    }

}
