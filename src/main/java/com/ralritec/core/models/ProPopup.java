/*
 * Subclass of Popup that adds nothing. The lint suppression silences the warning about a
 * Parcelable without its own CREATOR.
 */
package com.ralritec.core.models;

import android.annotation.SuppressLint;

@SuppressLint("ParcelCreator")
public class ProPopup extends Popup {
}
