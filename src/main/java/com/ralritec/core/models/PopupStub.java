/*
 * Empty Popup subclass. The annotation silences Android lint's ParcelCreator check.
 */
package com.ralritec.core.models;

import android.annotation.SuppressLint;

@SuppressLint({"ParcelCreator"})
public class PopupStub extends Popup {
}
