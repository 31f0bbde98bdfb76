/*
 * Rewrites bracket markup in a lesson's text blocks into Android spans on each TextContent's
 * styledText. applyFormattingTags strips header, bold, italic and underline tags, stores each
 * block's absolute start in index, and records header ranges in headerPositions. It can also
 * append a footer chip after a leading header. applyLinkTags turns [a] tags into link spans and
 * shifts index by the removed text, while applyCodeHighlightingSpans colors code off the main
 * thread and then marks glossary terms that do not touch a recorded header. headerPositions is
 * only added to, so it keeps growing across calls on one instance.
 */
package com.ralritec.app.content.format

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.bundle.StringUtils
import com.ralritec.R
import com.ralritec.app.features.content.ChipSpan
import com.ralritec.app.features.content.GlossarySpan
import com.ralritec.app.features.content.SyntaxHighlighter
import com.ralritec.app.theme.ColorUtils
import com.ralritec.core.models.Glossary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.Stack
import java.util.regex.Pattern

/**
 * Turns tagged lesson text into spans, in place on each block's styledText. applyFormattingTags
 * must run first, because the other passes read styledText and index.
 */
class ContentFormatter(private val context: Context) {

    var highlightEnabled = false
    /**
     * Text shown as a chip right after a header that opens the first text block; null turns the
     * footer off.
     */
    var footerText: String? = null
    /**
     * 0 means the theme's textColorSecondary is used instead.
     */
    var footerTextColor: Int = 0
    /**
     * 0 means the theme's overlayColor is used instead.
     */
    var footerBackgroundColor: Int = 0
    /**
     * A null list is treated as empty, so no glossary spans are added.
     */
    var glossaries: List<Glossary>? = null

    // Pairs of (start, end) offsets of header spans across all blocks
    private val headerPositions = mutableListOf<Int>()

    /**
     * Reads styledText, so it has to follow applyFormattingTags, and blocks whose styledText is
     * still null are passed over. All span work, including the glossary pass, runs on
     * Dispatchers.Default.
     */
    suspend fun applyCodeHighlightingSpans(rawContent: List<ContentBlock>, contentLayout: ViewGroup) {
        withContext(Dispatchers.Default) {
            val highlighter = SyntaxHighlighter()
            highlighter.setTheme(if (highlightEnabled) 2 else 1)

            // Code whose format is raw keeps its plain text color.
            rawContent.filterIsInstance<ContentBlock.TextContent.CodeContent>()
                .filter { it.styledText != null && it.format != "raw" }
                .forEach { block ->
                    val spans = highlighter.highlight(block.format, block.styledText.toString())
                    // Each highlighter range becomes a color span; inclusive-exclusive means text
                    // inserted at the range start takes the color but text at its end does not.
                    spans.forEach { span ->
                        block.styledText?.setSpan(
                            ForegroundColorSpan(span.color),
                            span.start, span.end,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }

            // Runs after the syntax colors are set, so a glossary term inside code can reuse the
            // color already on it.
            highlightGlossaryTerms(rawContent, contentLayout)
        }
    }

    /**
     * For every term of every glossary, compiles its regex and wraps each match in every text
     * block with a GlossarySpan. Matches are checked against headerPositions through the block's
     * index, so this relies on applyFormattingTags having filled both.
     */
    private fun highlightGlossaryTerms(contents: List<ContentBlock>, contentLayout: ViewGroup) {
        val taskColor = ColorUtils.resolveThemeColor(context, R.attr.textColorPrimaryColored)
        val anchorColor = ColorUtils.resolveThemeColor(context, R.attr.colorPrimaryAlternative)
        val noteColor = ContextCompat.getColor(context, R.color.note_block_text)

        glossaries.orEmpty().forEach { glossary ->
            glossary.terms.forEach { term ->
                var exp = term.pattern
                // Without a custom pattern the term is matched literally and needs a non-word
                // character on each side. For example, for the term loop in 'loop body', the
                // padded text ' loop body ' matches at 1 to 5, which maps back to 0 to 4.
                if (StringUtils.isBlank(exp)) {
                    exp = "(?<=\\W)" + Pattern.quote(term.term) + "(?=\\W)"
                }

                val pattern = Pattern.compile(exp)

                contents.filterIsInstance<ContentBlock.TextContent>()
                    .filter { it.styledText != null }
                    .forEach { content ->
                        // Padded with spaces so the lookarounds also match at the edges
                        val text = " ${content.styledText} "
                        val seqLength = content.styledText!!.length
                        val matcher = pattern.matcher(text)

                        while (matcher.find()) {
                            // Subtract one to map offsets in the padded string back to
                            // styledText offsets.
                            val start = matcher.start() - 1
                            val end = matcher.end() - 1
                            // A custom pattern that consumes the leading padding space maps to -1
                            // here and is dropped.
                            if (start < 0 || end >= seqLength) continue

                            // headerPositions holds absolute offsets, so the block-local match is
                            // moved by the block's index before the check.
                            if (!overlapsHeader(content.index + start, content.index + end)) {
                                val spans = content.styledText!!.getSpans(start, end, ForegroundColorSpan::class.java)
                                // The default color depends on the block kind: notes get
                                // colorPrimaryAlternative, code gets note_block_text, and every
                                // other text block gets textColorPrimaryColored.
                                var color = when (content) {
                                    is ContentBlock.TextContent.NoteContent -> anchorColor
                                    is ContentBlock.TextContent.CodeContent -> noteColor
                                    else -> taskColor
                                }
                                // A color span already under the match, such as one from syntax
                                // highlighting, wins over the default, and the first one returned
                                // is used.
                                if (spans.isNotEmpty()) {
                                    color = spans[0].foregroundColor
                                }
                                content.styledText?.setSpan(
                                    GlossarySpan(context, contentLayout, term.text, color),
                                    start, end,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    }
            }
        }
    }

    /**
     * Rebuilds each TextContent from its fallbackText with the tags removed and spans added, and
     * sets index to the summed length of earlier text blocks; other block kinds add nothing to
     * that sum. Headers may nest, while repeated b, i or u tags of one kind give a single span
     * from the outermost open to its matching close.
     */
    fun applyFormattingTags(blocks: List<ContentBlock>) {
        var position = 0
        val pattern = Pattern.compile("\\[(/)?(h[1-3]|b|u|i)\\]")
        // Builder offset where a header beginning at absolute offset 0 ends; 0 means no footer is
        // added.
        var footerPosition = 0

        blocks.filterIsInstance<ContentBlock.TextContent>().forEach { content ->
            val builder = SpannableStringBuilder(content.fallbackText)
            // Per style slot (u at 0, i at 1, b at 2), these hold where the outermost open tag's
            // text starts and how deeply that tag is nested. For example, '[b]a[b]b[/b]c[/b]'
            // gives one bold span over 'abc', from 0 to 3.
            val positions = IntArray(3)
            val matches = IntArray(3)
            // Open headers are kept innermost on top, so each close pairs with the most recent
            // open.
            val sizes = Stack<Float>()
            val tagPositions = Stack<Int>()

            val matcher = pattern.matcher(content.fallbackText)
            var delta = 0

            while (matcher.find()) {
                val isClose = matcher.group(1) != null
                val tag = matcher.group(2).lowercase(Locale.ROOT)
                // The matcher reads the unchanged fallbackText, so delta, the total length removed
                // so far, maps its offsets into the shrinking builder. For '[h1]Title[/h1]', the
                // open tag leaves delta at -4 with start 0, and the close tag leaves it at -9 with
                // end 14 - 9 = 5.
                builder.delete(matcher.start() + delta, matcher.end() + delta)
                delta -= matcher.end() - matcher.start()

                if (tag == "h1" || tag == "h2" || tag == "h3") {
                    if (isClose) {
                        // A close with no open header is dropped after its tag has already been
                        // removed.
                        if (sizes.isEmpty()) continue
                        val size = sizes.pop()
                        val startPos = tagPositions.pop()
                        val endPos = matcher.end() + delta
                        builder.setSpan(
                            RelativeSizeSpan(size),
                            startPos, endPos,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        // Stored as an absolute start and end pair so overlapsHeader can test
                        // positions from any block.
                        headerPositions.add(startPos + position)
                        headerPositions.add(endPos + position)

                        // position 0 means no earlier text block had any text.
                        if (position == 0 && startPos == 0 && footerText != null) {
                            footerPosition = endPos
                        }
                    } else {
                        // Text size multiplier relative to the surrounding text.
                        val size = when (tag) {
                            "h1" -> 1.75f
                            "h2" -> 1.50f
                            else -> 1.25f
                        }
                        sizes.push(size)
                        tagPositions.push(matcher.end() + delta)
                    }
                } else if (tag == "b" || tag == "i" || tag == "u") {
                    val index = when (tag) {
                        "i" -> 1
                        "b" -> 2
                        else -> 0
                    }
                    if (isClose) {
                        matches[index]--
                        if (matches[index] == 0) {
                            val span = createStyleSpan(tag)
                            builder.setSpan(span, positions[index], matcher.end() + delta, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    } else {
                        if (matches[index] == 0) {
                            positions[index] = matcher.end() + delta
                        }
                        matches[index]++
                    }
                }
            }

            content.styledText = builder
            // index is where this block begins in the concatenation of all text blocks.
            content.index = position

            position += builder.length
        }

        // The footer goes into blocks[0], and nothing happens if that block is not a TextContent.
        // With a header 'Title' ending at 5 and footer 'New', ' New' is inserted at 5 and the chip
        // covers 6 to 9, just after the space. Because the header span is inclusive at its end,
        // the inserted text also lies inside its size span.
        if (footerPosition > 0) {
            val first = blocks[0] as? ContentBlock.TextContent ?: return
            first.styledText?.insert(footerPosition, " $footerText")

            val bg = footerBackgroundColor.takeIf { it != 0 }
                ?: ColorUtils.resolveThemeColor(context, R.attr.overlayColor)
            val fg = footerTextColor.takeIf { it != 0 }
                ?: ColorUtils.resolveThemeColor(context, R.attr.textColorSecondary)

            footerText?.let { text ->
                val chip = ChipSpan(context, text)
                chip.setBackground(ColorStateList.valueOf(bg))
                chip.setLeftMargin(0)
                chip.setRightMargin(0)
                chip.setTextColor(fg)

                first.styledText?.setSpan(
                    chip,
                    footerPosition + 1, footerPosition + text.length + 1,
                    0
                )
            }
        }
    }

    /**
     * Only called with b, i or u, so applyFormattingTags never reaches the null branch.
     */
    private fun createStyleSpan(tag: String): Any? {
        return when (tag) {
            "b" -> StyleSpan(Typeface.BOLD)
            "i" -> StyleSpan(Typeface.ITALIC)
            "u" -> UnderlineSpan()
            else -> null
        }
    }

    /**
     * Ranges are inclusive at both ends, and only the two endpoints are tested against each
     * recorded header pair.
     */
    private fun overlapsHeader(start: Int, end: Int): Boolean {
        for (i in 0 until headerPositions.size step 2) {
            val spanStart = headerPositions[i]
            val spanEnd = headerPositions[i + 1]
            if ((spanStart <= start && spanEnd >= start) ||
                (spanStart <= end && spanEnd >= end)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Replaces each '[a attributes]title[/a]' in a text block's styledText with just the title,
     * carrying a ColoredLinkSpan to the href value. Links with a blank attribute string or title,
     * or with no href, are left as they are. Needs the styledText set by applyFormattingTags.
     */
    fun applyLinkTags(blocks: List<ContentBlock>) {
        var offset = 0
        // Group 1 holds the attribute string and group 3 the title, taken lazily up to the first
        // [/a]; without DOTALL the title cannot span a line break.
        val pattern = Pattern.compile("\\[a((\\s+[\\w\\d]+=\"?[-a-zA-Z0-9@:%_\\\\+.~#?&/=]*\"?)*)\\s*\\](.*?)\\[/a\\]")
        val linkColor = ColorUtils.resolveThemeColor(context, R.attr.colorPrimaryAlternative)

        blocks.filterIsInstance<ContentBlock.TextContent>().forEach { content ->
            val matcher = pattern.matcher(content.styledText.toString())
            // The matcher reads a snapshot while styledText shrinks, so localOffset maps
            // snapshot offsets to live ones. For example, "[a href=x]Go[/a]" is 16 characters
            // replaced by 2, so later matches shift by -14.
            var localOffset = 0
            while (matcher.find()) {
                val title = matcher.group(3)
                val attrCandidate = matcher.group(1)

                if (StringUtils.isBlank(attrCandidate) || StringUtils.isBlank(title)) continue

                // Quotes are stripped, and pairs are split at '=' and the next space. For example,
                // ' href=x target=y' yields href with value x, then target with value y, after
                // which no '=' is left and the loop stops.
                val attrs = attrCandidate.replace("\"", "")
                var start = 0

                while (true) {
                    val eq = attrs.indexOf('=', start)
                    var end = attrs.indexOf(' ', eq)
                    if (end == -1) end = attrs.length

                    if (eq == -1) break
                    val attrName = attrs.substring(start, eq).trim { it <= ' ' }.lowercase(Locale.ROOT)
                    val attrValue = attrs.substring(eq + 1, end).trim { it <= ' ' }
                    start = end
                    if (attrName == "href") {
                        // Links in note blocks take colorPrimaryAlternative, while 0 elsewhere
                        // keeps the base link color.
                        val chipColor = if (content is ContentBlock.TextContent.NoteContent) linkColor else 0
                        content.styledText!!.replace(matcher.start() + localOffset, matcher.end() + localOffset, title)
                        content.styledText!!.setSpan(
                            ColoredLinkSpan(context, attrValue, chipColor),
                            matcher.start() + localOffset,
                            matcher.start() + localOffset + title.length,
                            0
                        )
                        localOffset += title.length - (matcher.end() - matcher.start())
                        break
                    }
                }
            }
            // offset sums the length change from links in this and every earlier block, and index
            // is moved by that sum.
            offset += localOffset
            content.index += offset
        }
    }
}
