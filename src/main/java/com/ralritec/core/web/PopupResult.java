package com.ralritec.core.web;

import com.ralritec.core.models.Popup;

/**
 * The popup to show at a location, null when there is none.
 */
public class PopupResult extends ServiceResult {
    private Popup popup;

    public Popup getPopup() {
        return popup;
    }
}
