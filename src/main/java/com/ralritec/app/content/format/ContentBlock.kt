/*
 * Turns a content element's type and raw attribute string into a typed block: code, note, image,
 * video, or plain text carrying fallback text for any other type. Attributes are split on spaces
 * into key=value pairs, keeping only the keys each type asks for.
 */
package com.ralritec.app.content.format

import android.text.SpannableStringBuilder

sealed class ContentBlock
{
    var index = 0

    companion object
    {
        /**
         * Parses a content element of the given type into a
         * [ContentBlock] instance
         */
        fun parse(type: String, attributes: String? = null, fallbackText: String? = null): ContentBlock
        {
            return when (type)
            {
                "code" ->
                {
                    // Code, image and video types require a non-null attribute string; a missing
                    // codeid becomes -1.
                    val attrs = parseAttributes(attributes!!, listOf("format", "codeid"))

                    val format = attrs["format"]
                    val codeId = (attrs["codeid"] ?: "-1").toInt()

                    TextContent.CodeContent(format, codeId)
                }
                "note" ->
                {
                    TextContent.NoteContent()
                }
                "img", "image" ->
                {
                    val attrs = parseAttributes(attributes!!, listOf("id", "width"))
                    // Example: width="50%" gives 50, a width of 0 falls back to 100, and a
                    // non-numeric width throws from toInt.
                    var width = attrs["width"]?.replace("%", "")?.toInt()
                    if (width == 0) width = 100

                    ImageContent(attrs["id"]?.toInt(), width)
                }
                "video" ->
                {
                    val attrs = parseAttributes(attributes!!, listOf("url"))

                    VideoContent(attrs["url"])
                }
                else -> // Anything unsupported must still be shown as text
                {
                    TextContent.PlainTextContent().apply {
                        this.fallbackText = fallbackText
                    }
                }
            }
        }

        private fun parseAttributes(attributes: String, keys: List<String>): Map<String, String>
        {
            // Replace quotes
            var attributes = attributes
            attributes = attributes.replace("\"", "")

            val attrs = HashMap<String, String>()
            // Start of the current key=value pair
            var start = 0
            var index: Int
            var spaceIndex: Int

            while (true)
            {
                index = attributes.indexOf('=', start)
                // A pair ends at the next space after '=', so values cannot contain spaces, and
                // the last pair runs to the end of the string.
                spaceIndex = attributes.indexOf(' ', index)
                if (spaceIndex == -1) spaceIndex = attributes.length
                // The loop ends once no '=' remains after start, which includes reaching the end
                // of the string.
                if (index == -1) return attrs

                // Keys are lowercased so matching ignores case, while values keep theirs. Example:
                // 'Format=java codeid=3' yields format to java, then start moves to the space and
                // codeid to 3.
                val key = attributes.substring(start, index).trim { it <= ' ' }.lowercase()
                val value = attributes.substring(index + 1, spaceIndex).trim { it <= ' ' }

                if (keys.contains(key))
                {
                    attrs[key] = value
                }

                start = spaceIndex
            }
        }
    }


    sealed class TextContent : ContentBlock()
    {
        var styledText: SpannableStringBuilder? = null
        var fallbackText: String? = null               // Plain text shown for unsupported block types

        class PlainTextContent : TextContent()

        class CodeContent(val format: String?, val codeId: Int) : TextContent()

        class NoteContent : TextContent()
    }

    class ImageContent(val imageId: Int?, val width: Int?) : ContentBlock()

    class VideoContent(val url: String?) : ContentBlock()
}
