/*
 * Lets a component hand its Toolbar to callers.
 */
package com.ralritec.app.ui.common.widgets;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarProvider {
    Toolbar getToolbar();
}
