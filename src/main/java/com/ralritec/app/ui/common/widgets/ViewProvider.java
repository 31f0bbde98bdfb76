package com.ralritec.app.ui.common.widgets;

import android.view.View;

/**
 * Exposes a View to callers through getView2.
 */
public interface ViewProvider {
    View getView2();
}
