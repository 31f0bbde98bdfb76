/*
 * Builds and reads back '|'-separated string tags that identify Fragments in a FragmentManager,
 * holding a marker prefix, the fragment's class name, a detachable flag and a random UUID.
 * toString writes the format that parse reads, parse marks a tag invalid when the marker does not
 * match, and equality uses only the three stored fields.
 */
package com.prirovio.bottomnavigator

import androidx.fragment.app.Fragment
import java.util.UUID

/**
 * Unique identifier tag for Fragments that are added to the appropriate [FragmentManager]
 */
internal class NavigatorTag private constructor(
    val className: String?,
    private val detachableFlag: Boolean?,
    private val uuid: String?
) {

    /**
     * Each call draws a fresh random UUID, so two tags made for the same fragment class still
     * differ.
     */
    constructor(fragment: Fragment, detachable: Boolean) : this(
        fragment.javaClass.name,
        detachable,
        UUID.randomUUID().toString()
    )

    /**
     * Only parse can clear this, so tags made from a Fragment stay valid.
     */
    var valid: Boolean = true
        private set
    /**
     * Computed once at construction; a null flag, as on invalid tags, reads as false.
     */
    val detachable: Boolean = detachableFlag == true

    /*
     * Parsing of tag strings
     */
    companion object {
        private const val TAG_INITIAL = "com.prirovio.navigator"

        fun parse(tagString: String?): NavigatorTag {
            if (tagString?.startsWith(TAG_INITIAL) == true) {
                // Expects at least four fields: marker, class name, "DETACHABLE" or empty, and
                // UUID; any further fields are ignored.
                with(tagString.split("|")) {
                    val tagInit = this[0]
                    val className = this[1]
                    val detachable = this[2]
                    val uuid = this[3]
                    // startsWith alone accepts "com.prirovio.navigatorX|...", so the first field is
                    // compared exactly; such a tag comes back invalid.
                    val navTag = if (tagInit != TAG_INITIAL) NavigatorTag(null, null, null)
                    else NavigatorTag(className, "DETACHABLE" == detachable, uuid)
                    navTag.valid = tagInit == TAG_INITIAL
                    return navTag
                }
            }

            // Covers null input and strings without the marker; every field of the result is null.
            return NavigatorTag(null, null, null).apply { valid = false }
        }
    }

    /**
     * Inverse of parse(). Example: "com.prirovio.navigator|a.B||<uuid>" for a non-detachable tag,
     * so parse(toString()) equals the original.
     */
    override fun toString(): String {
        return buildString {
            append(
                TAG_INITIAL,
                "|",
                className,
                "|",
                if (detachableFlag == true) "DETACHABLE" else "",
                "|",
                uuid
            )
        }
    }

    /**
     * valid is not compared, so any two invalid tags with all fields null are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NavigatorTag) return false

        return className == other.className &&
                detachableFlag == other.detachableFlag &&
                uuid == other.uuid
    }

    override fun hashCode(): Int {
        var result = className?.hashCode() ?: 0
        result = 31 * result + (detachableFlag?.hashCode() ?: 0)
        result = 31 * result + (uuid?.hashCode() ?: 0)
        return result
    }
}
