/*
 * The contract each route handler meets: it navigates from the path segments and reports whether
 * it did.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;

import java.util.List;

public interface DeepLinkHandler {

    boolean handle(List<String> pathSegments, BaseActivity activity);
}
