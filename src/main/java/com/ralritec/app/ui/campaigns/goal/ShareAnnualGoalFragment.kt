/*
 * Lets the user share the goal image, title and share text to a specific app or to any app, and
 * then leads to ChooseSubscriptionFragment. A share downloads the encoded image through Fresco on
 * a disk executor and writes it to a temp file under filesDir/shared_images. It then launches a
 * chooser that carries a FileProvider URI. The shared flag blocks repeat shares until onResume
 * clears it. The sharedAt timestamp lets onResume show the offer when the user comes back late.
 * Skipping goes straight to the offer, with an ad key that depends on whether the goal was posted.
 */
package com.ralritec.app.ui.campaigns.goal

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.FileProvider
import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferInputStream
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment
import com.ralritec.core.models.PollGoalData
import app.bundle.BundleBuilder
import java.io.File
import java.io.FileOutputStream

class ShareAnnualGoalFragment : AppFragment() {

    private lateinit var goal: PollGoalData
    /**
     * Taken from the arguments and used only to pick the ad_key suffix.
     */
    private var posted = false
    /**
     * True from the moment a chooser is started until the next onResume. While it is true,
     * shareImage ignores taps, isTransparent returns true and visibility callbacks are not
     * registered.
     */
    private var shared = false
    /**
     * Wall-clock millis at which the chooser was launched. A value of 0 means no share is pending,
     * and onResume resets it to 0 every time.
     */
    private var sharedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goal = arguments!!.getParcelable("goal")!!
        posted = arguments!!.getBoolean("posted", false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_annual_goal_share, container, false)

        view.findViewById<Button>(R.id.share_button_facebook).setOnClickListener {
            shareImage("com.facebook.katana")
            app.analyticsTracker.trackAction("2020goal_share_facebook")
        }
        view.findViewById<Button>(R.id.share_button_instagram).setOnClickListener{
            shareImage("com.instagram.android")
            app.analyticsTracker.trackAction("2020goal_share_instagram")
        }
        view.findViewById<Button>(R.id.share_button_other).setOnClickListener {
            shareImage(null)
            app.analyticsTracker.trackAction("2020goal_share_other")
        }

        view.findViewById<Button>(R.id.button_skip).setOnClickListener {
            app.analyticsTracker.trackAction("2020goal_share_skip")
            navigateToPageWithBundle(ChooseSubscriptionFragment::class.java, BundleBuilder().apply {
                putBoolean("is_ad", true)
                // Skipping without sharing yields "2020-goal-0", or "2020-goal-7" when the goal
                // was posted first.
                putString("ad_key", "2020-goal-${if (posted) 7 else 0}")
                putString("next_action", goal.actionUrl)
            }.bundle)
        }

        return view
    }

    private fun shareImage(targetPackage: String?) {
        if (shared) {
            return
        }
        Fresco.getImagePipeline()
                .fetchEncodedImage(ImageRequest.fromUri(goal.imageUrl), null)
                .subscribe(object : BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
                    // Runs on the disk executor passed to subscribe, so the file IO stays off the
                    // main thread. If the fragment has no context by then, the result is dropped.
                    override fun onNewResultImpl(dataSource: DataSource<CloseableReference<PooledByteBuffer>>) {
                        val activity = context
                        if (activity != null) {
                            val sharedDirectory = File(activity.filesDir, "shared_images")
                            if (!sharedDirectory.exists()) {
                                sharedDirectory.mkdir()
                            }
                            val sharedImageFile = File.createTempFile("share", ".jpg", sharedDirectory)

                            val sharedImageOutput = FileOutputStream(sharedImageFile)
                            PooledByteBufferInputStream(dataSource.result?.get())
                                    .apply { copyTo(sharedImageOutput) }
                                    .close()
                            sharedImageOutput.flush()
                            sharedImageOutput.close()

                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            shareIntent.type = "image/*"
                            targetPackage?.let { shareIntent.setPackage(it) }
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, goal.title)
                            shareIntent.putExtra(Intent.EXTRA_TEXT, goal.shareText)
                            // The authority is the app's package name plus ".fileprovider", which
                            // has to match the FileProvider declared for this directory.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider
                                    .getUriForFile(activity,
                                            "${activity.packageName}.fileprovider",
                                            sharedImageFile))

                            shared = true
                            // Started from the app's current activity rather than from this
                            // fragment's context. The launch time is recorded right after, for use
                            // in onResume.
                            App.getInstance().currentActivity.startActivity(Intent.createChooser(shareIntent, null))
                            sharedAt = System.currentTimeMillis()
                        }
                    }

                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<PooledByteBuffer>>) {
                        // No cleanup required here.
                    }
                }, App.getInstance().dbProvider.diskExecutor)
    }

    override fun onResume() {
        super.onResume()
        shared = false
        // Coming back from a share that took a while shows the subscription offer.
        if (sharedAt != 0L && (System.currentTimeMillis() - sharedAt) > 5000) {
            // Coming back 6000 ms after launch passes the check, while 3000 ms does not. In both
            // cases sharedAt is cleared below, so the offer shows at most once per share. The 100
            // ms delay is followed by an isViewActive check, which drops the navigation if the
            // view is gone by then.
            Handler().postDelayed({
                if (isViewActive) {
                    navigateToPageWithBundle(ChooseSubscriptionFragment::class.java, BundleBuilder().apply {
                        putBoolean("is_ad", true)
                        // Here the ad key is "2020-goal-14" after posting and sharing, or
                        // "2020-goal-7" after sharing alone.
                        putString("ad_key", "2020-goal-${if (posted) 14 else 7}")
                        putString("next_action", goal.actionUrl)
                    }.bundle)
                }
            }, 100)
        }
        sharedAt = 0
    }

    override fun isTransparent(): Boolean {
        return shared
    }

    /**
     * While a share is pending, the incoming callback is dropped instead of being passed to the
     * base class.
     */
    override fun setVisibilityCallback(callback: AppFragment.VisibilityCallback?) {
        if (!shared) {
            super.setVisibilityCallback(callback)
        }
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
