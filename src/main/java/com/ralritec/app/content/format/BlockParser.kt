/*
 * Splits lesson text into ContentBlocks at bracket tags for video, img, image, note and code, and
 * turns the plain stretches between tags into text blocks. An opening or self-closing tag becomes
 * a block built by ContentBlock.parse. A later closing tag stores the text it encloses as that
 * block's fallbackText when the block is a TextContent.
 */
package com.ralritec.app.content.format

import java.util.regex.Pattern

class BlockParser {

    fun parseBlocks(text: String): List<ContentBlock> {
        val blocks = mutableListOf<ContentBlock>()
        var currentContent: ContentBlock? = null
        var currentIndex = 0

        val pattern = Pattern.compile("\\[(/)?(video|img|image|note|code)((\\s+[\\w\\d]+=\"?[\\w\\d%-=/:.?#]*\"?)*)\\s*/?\\]")
        val matcher = pattern.matcher(text)

        while (matcher.find()) {
            val isClosing = matcher.group(1) != null

            // Any closing tag ends the last opened block, whatever its name, and enclosed text on
            // a non-text block is dropped.
            if (isClosing) {
                if (currentContent is ContentBlock.TextContent) {
                    (currentContent as ContentBlock.TextContent).fallbackText =
                        text.substring(currentIndex, matcher.start())
                }
                currentIndex = matcher.end()
            } else {
                createTextBlock(text, currentIndex, matcher.start())?.let { blocks.add(it) }

                val tag = matcher.group(2).lowercase()
                val attributes = matcher.group(3)
                val block = ContentBlock.parse(tag, attributes)

                blocks.add(block)
                currentContent = block
                currentIndex = matcher.end()
            }
        }

        createTextBlock(text, currentIndex, text.length)?.let { blocks.add(it) }

        return blocks
    }

    private fun createTextBlock(html: String, start: Int, end: Int): ContentBlock? {
        // Empty or whitespace-only stretches yield no block, so tags that sit next to each other
        // leave no blank text block.
        if (start >= end) return null

        val segment = html.substring(start, end)
        if (segment.isBlank()) return null

        return ContentBlock.parse("text", fallbackText = segment)
    }
}
