/*
 * Declares an empty interface, so implementers take on no methods.
 */
package com.ralritec.app.ui.messenger

interface ConversationListCallbacks
