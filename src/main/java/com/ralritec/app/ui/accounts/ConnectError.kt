/*
 * Reasons a username connect attempt can fail; the fragment maps each to its own feedback.
 */
package com.ralritec.app.ui.accounts

enum class ConnectError {
    EMPTY_USERNAME,
    USER_NOT_FOUND,
    ACCOUNT_CONFLICT,
    UNDEFINED
}
