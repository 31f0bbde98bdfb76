/*
 * Shows the user's avatar and badged name with the goal's share text and banner, and offers to
 * post that text and image to the user's feed. The goal comes in as the "goal" parcelable
 * argument, which onCreate reads before onCreateView uses it. Posting and skipping end in the same
 * branch. Users with active pro status open the goal's actionUrl as a deep link. Everyone else
 * goes to ShareAnnualGoalFragment with the goal, and a successful post also passes "posted" =
 * true. The page is full screen, has no toolbar and no skip, and blocks navigation except on
 * tablets.
 */
package com.ralritec.app.ui.campaigns.goal

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import com.android.volley.Response
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ProgressBarDrawable
import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import com.ralritec.app.chips.AspectRatioImageListener
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.LoadingDialog
import com.ralritec.app.ui.common.dialog.MessageDialog
import com.ralritec.app.ui.common.widgets.BadgeUtils
import com.ralritec.app.ui.deeplink.DeepLinkRouter
import com.ralritec.app.views.AvatarDraweeView
import com.ralritec.app.views.ModAwareTextView
import com.ralritec.core.models.PollGoalData
import com.ralritec.core.web.FeedPostResult
import com.ralritec.core.web.ParamMap

class PostAnnualGoalFragment : AppFragment() {

    private lateinit var goal: PollGoalData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both assertions crash if the fragment was created without a "goal" parcelable argument.
        goal = arguments!!.getParcelable("goal")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_annual_goal_post, container, false)

        val avatar: AvatarDraweeView = view.findViewById(R.id.user_avatar)
        val userName: TextView = view.findViewById<ModAwareTextView>(R.id.user_name)
        val goalMessage: TextView = view.findViewById(R.id.goal_message)
        val goalBanner: SimpleDraweeView = view.findViewById(R.id.goal_banner)

        // Asserted non-null because onCreateView is called while the fragment is attached.
        val context = this.context!!

        userName.text = BadgeUtils.getBadgedName(context, app.userManager.profile)
        avatar.setImageURI(app.userManager.avatarUrl)
        avatar.setUser(app.userManager.profile)

        goalMessage.text = goal.shareText
        goalBanner.apply {
            // Passing the current controller as the old one lets Fresco reuse it rather than
            // always building a fresh one.
            controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(goal.imageUrl))
                    .setOldController(controller)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(AspectRatioImageListener(this, true, true))
                    .build()
            hierarchy.setProgressBarImage(ProgressBarDrawable())
        }

        // The loading dialog stays up until the CreatePost response arrives and is dismissed for
        // both outcomes before branching.
        view.findViewById<Button>(R.id.button_post).setOnClickListener {
            val progressDialog = LoadingDialog()
            progressDialog.showDialog(childFragmentManager)
            app.webService.request(FeedPostResult::class.java, "Profile/CreatePost",
                    ParamMap.create()
                            .add("message", goal.shareText)
                            .add("imageUrl", goal.imageUrl), object : Response.Listener<FeedPostResult> {
                override fun onResponse(response: FeedPostResult) {
                    progressDialog.dismiss()
                    if (response.isSuccessful) {
                        app.analyticsTracker.trackAction("2020goal_post_post")
                        // The same routing as the skip button, except that the share screen learns
                        // the goal was posted. It uses this to pick its ad_key, for example
                        // "2020-goal-7" instead of "2020-goal-0" when the user skips there.
                        if (app.userManager.isProActive) {
                            DeepLinkRouter(mainActivity).open(goal.actionUrl)
                        } else {
                            navigateToPageWithBundle(ShareAnnualGoalFragment::class.java, bundleOf(
                                    "goal" to goal,
                                    "posted" to true
                            ))
                        }
                    } else {
                        // Every unsuccessful response is shown as a no-connection error. The user
                        // stays on this screen and can tap post again.
                        MessageDialog.showNoConnectionError(this@PostAnnualGoalFragment.context, childFragmentManager)
                    }
                }
            })
        }
        // Skipping omits "posted", so the share screen falls back to false.
        view.findViewById<Button>(R.id.button_skip).setOnClickListener {
            app.analyticsTracker.trackAction("2020goal_post_skip")
            if (app.userManager.isProActive) {
                DeepLinkRouter(mainActivity).open(goal.actionUrl)
            } else {
                navigateToPageWithBundle(ShareAnnualGoalFragment::class.java, bundleOf(
                        "goal" to goal
                ))
            }
        }

        // Pro users get different description and skip texts, to match the direct deep link that
        // both buttons take for them.
        if (app.userManager.isProActive) {
            view.findViewById<TextView>(R.id.post_goal_description).setText(R.string.annual_goal_post_feed_message_pro)
            view.findViewById<Button>(R.id.button_skip).setText(R.string.annual_goal_post_skip_pro)
        }

        return view
    }

    override fun isBlockingNavigation(): Boolean {
        return !app.isTabletDevice
    }

    override fun shouldShowToolbar(): Boolean {
        return false
    }

    override fun allowsSkip(): Boolean {
        return false
    }

    override fun isFullScreen(): Boolean {
        return true
    }
}
