/*
 * Turns a lesson markup string into a vertical LinearLayout for a host fragment, with one inflated
 * view per parsed block. build() parses the markup with BlockParser and lets ContentFormatter add
 * formatting and link spans. It then hands the blocks to buildLayout, which inflates code, note,
 * text, image or video views, may insert an ad, and starts code highlighting on a main-thread
 * coroutine. While building, it records text views, run buttons and global-layout listeners;
 * refreshTexts, applyTextSize and destroy later walk these collections. destroy() cancels the
 * coroutine, detaches the recorded listeners and releases the video observers and native ad.
 */
package com.ralritec.app.content.format

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.net.Uri
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ProgressBarDrawable
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ads.AccountManager
import com.ralritec.app.ads.AdItem
import com.ralritec.app.ads.NativeAdItem
import com.ralritec.app.theme.ColorUtils
import com.ralritec.app.ui.common.dialog.DraweeDialog
import com.ralritec.app.ui.common.video.VideoPlayerBinder
import com.ralritec.app.ui.player.PlayerViewModel
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment
import com.ralritec.app.views.AdView
import com.ralritec.app.views.NativeAdViewBinder
import com.ralritec.core.models.Glossary

import app.courses.CourseCacheManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the state of one lesson screen: the renderer, the collections filled during building, and
 * the ad and video objects that destroy() releases.
 */
@SuppressLint("ClickableViewAccessibility")
class ContentViewLayoutBuilder(val fragment: Fragment) {
    /**
     * Must be non-null when build() runs, or build() throws a RuntimeException.
     */
    var content: String? = null
    /**
     * Read when a code block's run button is shown and again when it is clicked; only the values 1
     * and 2 change the behaviour.
     */
    var mode = 0
    /**
     * Assigned only in bindVideoBlock, so it stays null for lessons without video; when several
     * video blocks exist, the last one bound is kept.
     */
    var videoController: VideoPlayerBinder? = null
        private set

    /**
     * Created anew in loadLessonAd; the shared layout listener checks isInitialized because layout
     * passes can run before any ad is loaded.
     */
    private lateinit var adViewCreator: NativeAdViewBinder
    private var nativeAdView: UnifiedNativeAdView? = null
    /**
     * Once an ad has arrived it is kept, so a later loadLessonAd inserts it again without
     * requesting another.
     */
    private lateinit var item: AdItem
    /**
     * Checked only inside buildLayout, so changing it affects only layouts built afterwards.
     */
    var adsEnabled = true

    /**
     * Called for code blocks with id -1 in mode 1; it must be assigned before such a button is
     * tapped, otherwise the lateinit access throws.
     */
    lateinit var previewOnRunCodeClick: (content: String) -> Unit
    /**
     * Called for saved code blocks with their id and language; like the preview callback, it must
     * be assigned before a tap.
     */
    lateinit var onRunCodeClick: (codeId: Int, type: String?) -> Unit

    /**
     * Set by destroy() so that an ad callback arriving later declines the ad instead of adding
     * views.
     */
    private var destroyed = false
    private val runButtons = ArrayList<Button>()
    /**
     * Every global-layout listener added by this class is stored here against the view whose
     * observer it was added to, so destroy() can remove each one.
     */
    private val layoutListeners = HashMap<View, OnGlobalLayoutListener>()
    /**
     * Keyed by block, so code that runs after building can reassign each block's current
     * styledText and resize text by block type.
     */
    private val textViews = HashMap<ContentBlock.TextContent, TextView>()

    private val renderer = ContentFormatter(fragment.requireContext())
    /**
     * Parent of every coroutine launched by scope; cancelling it in destroy() stops pending
     * highlighting.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Attached to each built root layout; it re-measures the native ad media on each layout pass
     * once the ad binder exists.
     */
    private val globalLayoutListener = object : OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (this@ContentViewLayoutBuilder::adViewCreator.isInitialized) {
                adViewCreator.refreshMediaSize()
            }
        }
    }

    /**
     * Shared by the ad image, the info controls and the remove-ads button; it dispatches on the
     * clicked view's id.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.ads_view -> {
                if (!this@ContentViewLayoutBuilder::item.isInitialized) {
                    return@OnClickListener
                }
                val adToDisplay = item.ad
                // Only ads of type 1 open their URL; taps on other ad types do nothing here.
                if (adToDisplay.type == 1) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(adToDisplay.url))
                    // For the lesson placement, the browser intent also carries subscription
                    // arguments tagged "lesson-ad".
                    if (v.context.getString(R.string.lesson_text) == item.placement) {
                        val extras = ChooseSubscriptionFragment.buildArgs(true, "lesson-ad")
                        intent.putExtras(extras)
                    }
                    fragment.requireContext().startActivity(intent)
                }
            }

            // Both the info button and its surrounding layout open a fixed privacy policy page.
            R.id.btn_info, R.id.info_layout -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.codelessons.example/Privacy-Policy/"))
                fragment.requireContext().startActivity(intent)
            }

            // Opens the subscription screen through the app's current activity rather than through
            // the fragment.
            R.id.remove_ads_button -> {
                val app = App.getInstance()
                app.currentActivity.openScreenWithArgs(
                    ChooseSubscriptionFragment::class.java,
                    ChooseSubscriptionFragment.buildArgs(true, "lesson-remove-ads")
                )
            }
        }
    }

    /**
     * The target width is parent width × text_image_width_percent / 100; for example, a 1000 px
     * parent at 80 gives 800 px and a minimum height of 450 px (16:9).
     */
    private fun resizeVideo(header: View, player: PlayerView, parent: View) {
        val context = fragment.requireContext()
        val width = context.getResources().getInteger(R.integer.text_image_width_percent) / 100f
        val actualWidth = (parent.width * width).toInt()

        // Writes only when the width changed, because this runs from a global-layout callback and
        // an unconditional requestLayout would trigger it again and again.
        if (header.layoutParams.width != actualWidth) {
            header.layoutParams.width = actualWidth
            player.minimumHeight = actualWidth * 9 / 16
            player.requestLayout()
        }
    }

    private fun addAdView(placement: String, itemsContainer: LinearLayout) {
        val removeAdButton: Button
        // Native ads go through NativeAdViewBinder into a new FrameLayout; all other ads use the
        // image-based AdView layout.
        if (item is NativeAdItem) {
            val adAppLesson = FrameLayout(fragment.requireContext())
            // The host frame is inserted before the binder fills it, and its position comes from
            // findInsertIndex on the blocks already added.
            val index = findInsertIndex(itemsContainer)
            itemsContainer.addView(adAppLesson, index)
            val inflater =
                fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without a parent; bindAd receives the frame as the container for this
            // layout.
            val layout = inflater.inflate(R.layout.view_ad_app_lesson_install, null)

            nativeAdView = adViewCreator.bindAd(
                layout,
                item as NativeAdItem,
                adAppLesson,
                fragment.requireContext().getString(R.string.lesson_text)
            )
            removeAdButton = layout.findViewById(R.id.remove_ads_button)

        } else {
            val inflater =
                fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.view_ad, null)

            val adView = layout.findViewById<AdView>(R.id.ads_view)
            removeAdButton = layout.findViewById(R.id.remove_ads_button)
            val infoLayout = layout.findViewById<LinearLayout>(R.id.info_layout)
            val infoButton = layout.findViewById<ImageButton>(R.id.btn_info)

            adView.visibility = View.VISIBLE
            adView.loadAd(item.ad.imageUrl, false, infoLayout, infoButton)
            adView.bind(item.ad, placement)


            // This branch computes the position only after the ad view has been configured; the
            // rule is the same as for native ads.
            val index = findInsertIndex(itemsContainer)
            itemsContainer.addView(layout, index)

            infoLayout.setOnClickListener(clickListener)
            adView.setOnClickListener(clickListener)
            infoButton.setOnClickListener(clickListener)
        }
        // Tints the button's left compound drawable with the theme's primary coloured text colour.
        val drawable = removeAdButton.compoundDrawables[0]
        drawable.setColorFilter(
            ColorUtils.resolveThemeColor(
                removeAdButton.context,
                R.attr.textColorPrimaryColored
            ), PorterDuff.Mode.SRC_IN
        )
        // The remove-ads button follows the ad item's isVisible flag.
        removeAdButton.visibility =
            if (!item.isVisible) View.GONE else View.VISIBLE
        removeAdButton.setOnClickListener(clickListener)
    }

    /**
     * Called after highlighting so each TextView shows the block's updated styledText.
     */
    private fun refreshTexts() {
        for ((block, textView) in textViews) {
            textView.text = block.styledText
        }
    }

    /**
     * Creates one child per block in order and records text views and run buttons for later
     * resizing. Text blocks get selectable text with manual link handling. It may add an ad,
     * registers the shared layout listener, and starts asynchronous code highlighting before
     * returning the root.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun buildLayout(blocks: List<ContentBlock>): LinearLayout {
        val rootLayout = LinearLayout(fragment.requireContext())
        rootLayout.orientation = LinearLayout.VERTICAL
        val inflater = LayoutInflater.from(fragment.requireContext())

        for (block in blocks) {
            var layout: View? = null
            var textView: TextView? = null

            if (block is ContentBlock.TextContent.CodeContent) {
                layout = inflater.inflate(R.layout.text_version_code_block, rootLayout, false)
                val languageView = layout.findViewById<TextView>(R.id.item_language)
                val language = block.format
                // A missing language or "raw" hides the language label.
                if (language == null || language == "raw") {
                    languageView.visibility = View.GONE
                } else {
                    languageView.visibility = View.VISIBLE
                    languageView.text = language
                }

                val runCode = layout.findViewById<Button>(R.id.run_code)
                // Mode 1 also lets unsaved code (id -1) run; mode 2 hides the button for saved code.
                val showRunButton = (block.codeId > 0 && mode != 2) ||
                        (mode == 1 && block.codeId == -1)
                runCode.visibility = if (showRunButton) View.VISIBLE else View.GONE

                // The click reads mode when tapped, so a mode change after building changes which
                // callback runs.
                runCode.setOnClickListener {
                    if (mode == 1 && block.codeId == -1) {
                        previewOnRunCodeClick(block.fallbackText.orEmpty())
                    } else {
                        onRunCodeClick(block.codeId, block.format)
                    }
                }
                runButtons.add(runCode)
                textView = layout.findViewById<TextView>(R.id.code_block_text)
                // Code text is forced to monospace regardless of the inflated layout's typeface.
                textView.typeface = Typeface.MONOSPACE
                textViews[block] = textView
            } else if (block is ContentBlock.TextContent.NoteContent) {
                layout = inflater.inflate(R.layout.text_version_note_block, rootLayout, false)
                // findInsertIndex uses this tag to place the ad.
                layout.setTag("Note")
                textView = layout.findViewById<TextView>(R.id.note_block_text)
                textViews[block] = textView
            } else if (block is ContentBlock.TextContent.PlainTextContent) {
                layout = inflater.inflate(R.layout.text_version_text_block, rootLayout, false)
                textView = layout.findViewById<TextView>(R.id.text_block_text)
                textViews[block] = textView
            } else if (block is ContentBlock.ImageContent) {
                layout = inflater.inflate(R.layout.text_version_image_block, rootLayout, false)
                bindImageBlock(block, layout)
            } else if (block is ContentBlock.VideoContent) {
                layout = inflater.inflate(R.layout.text_version_video_block, rootLayout, false)
                bindVideoBlock(block, layout, rootLayout)
            }
            rootLayout.addView(layout)

            // Only text blocks get selection and link handling; image and video blocks skip this
            // step.
            if (block is ContentBlock.TextContent) {
                if (textView != null) {
                    textView.isFocusable = true
                    textView.isClickable = true
                    // Making the text selectable would otherwise swallow link taps, so links are
                    // hit-tested by the touch listener below.
                    textView.setTextIsSelectable(true)
                    textView.text = block.styledText
                    textView.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            var handled = false
                            val tv = v as TextView
                            val buffer = Spannable.Factory.getInstance().newSpannable(tv.text)
                            // Returning true on DOWN over a link makes the view receive the
                            // matching UP, and the link fires only on UP.
                            if (event.action == MotionEvent.ACTION_UP ||
                                event.action == MotionEvent.ACTION_DOWN
                            ) {
                                try {
                                    // Converts the touch point into text layout coordinates; for
                                    // example, a touch at x=50 with 16 px left padding and no
                                    // scroll gives x=34.
                                    var x = event.x.toInt()
                                    var y = event.y.toInt()
                                    x -= tv.getTotalPaddingLeft()
                                    y -= tv.getTotalPaddingTop()
                                    x += tv.getScrollX()
                                    y += tv.getScrollY()

                                    val layout = tv.layout
                                    val line = layout.getLineForVertical(y)
                                    // Finds the character offset under the touch so the spans
                                    // covering that single position can be looked up.
                                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                                    val link =
                                        buffer.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
                                    // Only the first ClickableSpan at the offset is clicked.
                                    if (link.isNotEmpty()) {
                                        if (event.action == MotionEvent.ACTION_UP) {
                                            link[0].onClick(v)
                                        }
                                        handled = true
                                    }
                                } catch (ignored: Exception) {
                                }
                            }
                            return handled
                        }
                    })
                }
            }
        }

        // Lessons that contain a video never get an ad.
        if (adsEnabled && videoController == null) {
            loadLessonAd(rootLayout)
        }

        // Registered here and recorded so destroy() can detach it from this root.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        layoutListeners[rootLayout] = globalLayoutListener

        // Highlighting runs on the main-thread scope; when it finishes, refreshTexts copies the
        // new styledText into the views. Cancelling the job in destroy() skips both steps.
        scope.launch {
            renderer.applyCodeHighlightingSpans(blocks, rootLayout)
            refreshTexts()
        }

        return rootLayout
    }

    private fun loadLessonAd(itemsContainer: LinearLayout) {
        // A fresh binder is created on each call, replacing any earlier one.
        adViewCreator = NativeAdViewBinder()
        val app = App.getInstance()
        val placement = app.getString(R.string.lesson_text)
        if (this::item.isInitialized) {
            addAdView(placement, itemsContainer)
        } else {
            // Asks for an ad only when the account manager reports one for the lesson placement,
            // and marks that placement as loading first.
            if (app.accountManager.hasAd(placement)) {
                app.accountManager
                    .setLoading(placement, true)
                app.accountManager.requestAd(placement, object : AccountManager.AdListener {
                    override fun onAdReady(ad: AdItem): Boolean {
                        // Returning false after destroy() tells the manager the ad was not used;
                        // returning true means it was placed.
                        if (destroyed) {
                            return false
                        }
                        item = ad
                        addAdView(placement, itemsContainer)
                        return true
                    }
                })
            }
        }
    }

    // The ad goes at the last note block if there is one.
    private fun findInsertIndex(layout: LinearLayout): Int {
        // The ad is inserted at the index of the last "Note" child, so it appears just before that
        // note. Without a note, 0 or 1 children place it at the end; otherwise it goes before the
        // last child. For example, 5 children and no note give index 4.
        val childCount = layout.childCount
        for (i in childCount - 1 downTo 0) {
            val child = layout.getChildAt(i)

            if (child.tag != null && child.tag == "Note") {
                return i
            }
        }
        return if (childCount <= 1) childCount else childCount - 1
    }

    /**
     * Fresco shows the first request that can be served, so the cached local file is tried before
     * the network URL.
     */
    private fun bindImageBlock(block: ContentBlock.ImageContent, layout: View): View {
        val image = layout.findViewById<SimpleDraweeView>(R.id.text_version_image)
        val localRequest = ImageRequest.fromUri(
            "file://" + CourseCacheManager.imageFilePath(
                fragment.requireContext(),
                block.imageId!!
            )
        )
        val app = App.getInstance()
        val networkRequest =
            ImageRequest.fromUri(app.workManager.getImageUrl(block.imageId))
        val requests = arrayOf(localRequest, networkRequest)

        val builder = (Fresco.newDraweeControllerBuilder()
            .setFirstAvailableImageRequests(requests)
            .setTapToRetryEnabled(true) as PipelineDraweeControllerBuilder)
            .setControllerListener(
                object : BaseControllerListener<ImageInfo?>() {
                    private fun updateAspectRatio(imageInfo: ImageInfo?) {
                        if (imageInfo != null) {
                            // Aspect ratio is width/height, for example 800×400 gives 2.0; it
                            // updates on intermediate images as well, so progressive images size
                            // correctly early.
                            image.aspectRatio = 1f * imageInfo.width / imageInfo.height
                            image.requestLayout()
                        }
                    }

                    override fun onFinalImageSet(
                        id: String,
                        imageInfo: ImageInfo?,
                        anim: Animatable?
                    ) {
                        updateAspectRatio(imageInfo)

                        // The full-screen dialog can open only after the final image is set, and
                        // it reuses the same local-then-network request pair.
                        image.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val dialog = DraweeDialog()
                                dialog.setSource(image, *requests)
                                dialog.showDialog(fragment.getChildFragmentManager())
                            }
                        })
                    }

                    override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                        updateAspectRatio(imageInfo)
                    }
                })
            .setOldController(image.getController())
        val controller = builder.build()
        image.controller = controller

        val progressBar = ProgressBarDrawable()
        image.hierarchy.setProgressBarImage(progressBar)


        val globalLayoutListener: OnGlobalLayoutListener =
            object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val context = fragment.requireContext()
                    val width =
                        context.resources.getInteger(R.integer.text_image_width_percent) / 100f
                    // Width is layout width × block.width × text_image_width_percent / 100 / 100;
                    // for example, 1000 px, width 50 and 80 percent give 400 px. block.width must
                    // be non-null.
                    val newWidth = (layout.width * block.width!! * width / 100).toInt()

                    val imgParams = image.layoutParams

                    // Changes only on a difference, so the layout pass settles instead of looping.
                    if (imgParams.width != newWidth) {
                        imgParams.width = newWidth
                        image.requestLayout()
                    }
                }
            }
        // Keyed by the image view, the same view whose observer it is added to, so destroy()
        // removes it from the right observer.
        layoutListeners[image] = globalLayoutListener
        image.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        return layout
    }

    private fun bindVideoBlock(
        block: ContentBlock.VideoContent,
        layout: View,
        parent: View
    ): View {
        val frame = layout.findViewById<PlayerView>(R.id.video_view)
        // Sized once immediately and then again on every layout pass, as the parent's width
        // becomes known or changes.
        resizeVideo(layout, frame, parent)

        val globalLayoutListener: OnGlobalLayoutListener =
            object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    resizeVideo(layout, frame, parent)
                }
            }
        layoutListeners[layout] = globalLayoutListener
        layout.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        // The ViewModel is scoped to the fragment, so every video block in the lesson shares one
        // PlayerViewModel, and each loadVideo call replaces the previous URL.
        val playerViewModel = ViewModelProviders.of(fragment).get(
            PlayerViewModel::class.java
        )

        playerViewModel.loadVideo(block.url)
        val videoPlayerBinder = VideoPlayerBinder(layout, playerViewModel, fragment)
        videoPlayerBinder.addObservers()

        // Overwrites any earlier binder, so pauseVideo and destroy act only on the last video
        // block.
        videoController = videoPlayerBinder
        return layout
    }


    fun setGlossary(list: List<Glossary>) {
        // Stored on the renderer; it takes effect only in formatting done after this call.
        renderer.glossaries = list
    }

    fun setQuery(query: String?) {
        // The query becomes the renderer's footerText.
        renderer.footerText = query
    }

    fun setSpacing(backgroundColor: Int, textColor: Int) {
        // These colours are passed to the renderer as its footer background and text colours.
        renderer.footerBackgroundColor = backgroundColor
        renderer.footerTextColor = textColor

    }

    fun setCompact(compact: Boolean) {
        // The flag is stored as the renderer's highlightEnabled setting.
        renderer.highlightEnabled = compact
    }

    /**
     * Code text is set 2 units smaller than other text. Run buttons scale by the ratio of
     * lesson_code_block_button to lesson_text_size; for example, 12/16 gives 0.75, so size 20
     * yields buttons at 15, code at 18 and text at 20.
     */
    fun applyTextSize(unitType: Int, sizePixels: Int) {
        val context = fragment.requireContext()
        val normalTextSize = context.getResources().getDimension(R.dimen.lesson_text_size)
        val codeTextSize = context.getResources().getDimension(R.dimen.lesson_code_block_button)

        for ((block, textView) in textViews) {
            if (block is ContentBlock.TextContent.CodeContent) {
                textView.setTextSize(unitType, sizePixels.toFloat() - 2)
            } else {
                textView.setTextSize(unitType, sizePixels.toFloat())
            }
        }

        val ratio = codeTextSize * 1.0f / normalTextSize
        if (runButtons.size > 0) {
            for (btn in runButtons) {
                btn.setTextSize(unitType, sizePixels * ratio)
            }
        }
    }

    fun build(): LinearLayout {
        // Each call parses afresh and builds a new layout, while textViews, runButtons and
        // layoutListeners keep entries from earlier builds.
        val markup = content ?: throw RuntimeException("Empty content text")
        val blocks = BlockParser().parseBlocks(markup)

        // Formatting tags are applied before link tags, both on the parsed blocks before any view
        // exists.
        renderer.applyFormattingTags(blocks)
        renderer.applyLinkTags(blocks)

        return buildLayout(blocks)
    }

    fun pauseVideo() {
        // Does nothing when no video block was bound.
        videoController?.viewModel?.pause()
    }


    /**
     * Cancelling the job first keeps a pending highlight from refreshing views being torn down,
     * and setting the flag makes late ad callbacks return false.
     */
    fun destroy() {
        job.cancel()
        destroyed = true
        // Removes every listener recorded during building, including the shared root listener and
        // the per-image and per-video ones.
        for ((layout, listener) in layoutListeners) {
            layout.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }

        videoController?.removeObservers()
        nativeAdView?.destroy()
    }

}
