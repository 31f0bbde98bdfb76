/*
 * A link span that first draws with the base UrlSpan styling and then sets the text color to
 * linkColor, unless linkColor is 0, which keeps the base color.
 */
package com.ralritec.app.content.format

import android.content.Context
import android.text.TextPaint
import com.ralritec.app.features.content.TextFormatter

class ColoredLinkSpan(
    context: Context,
    url: String,
    private val linkColor: Int
) : TextFormatter.UrlSpan(context, url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        if (linkColor != 0) {
            ds.color = linkColor
        }
    }
}
