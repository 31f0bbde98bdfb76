/*
 * Lists the three modes a profile overview can be shown in.
 */
package com.ralritec.app.ui.profile.overview

enum class OverviewMode {
    MODE_FULL,
    MODE_FULL_EDIT,
    MODE_LIGHT
}
