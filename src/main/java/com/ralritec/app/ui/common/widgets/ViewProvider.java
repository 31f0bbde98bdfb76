package com.ralritec.app.ui.common.widgets;

import android.view.View;

/**
 * Exposes a View to callers through getToolbarView.
 */
public interface ViewProvider {
    View getToolbarView();
}
