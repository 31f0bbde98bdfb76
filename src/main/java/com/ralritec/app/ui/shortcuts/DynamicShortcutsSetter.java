/*
 * Publishes a finished batch as the app's complete set of dynamic shortcuts, replacing the
 * previous set, then frees the items' bitmaps.
 */
package com.ralritec.app.ui.shortcuts;

import android.content.pm.ShortcutManager;

import java.util.List;

class DynamicShortcutsSetter extends ShortcutPublisher.ShortcutBatch {

    final ShortcutPublisher publisher;

    DynamicShortcutsSetter(ShortcutPublisher publisher, List<ShortcutPublisher.ShortcutItem> items) {
        super(items);
        this.publisher = publisher;
    }

    @Override
    public void onReady(final List<ShortcutPublisher.ShortcutItem> items) {
        publisher.taskRunner.execute(() -> {
            try {
                ShortcutManager shortcutManager = publisher.context.getSystemService(ShortcutManager.class);
                if (shortcutManager != null)
                    shortcutManager.setDynamicShortcuts(publisher.toShortcutInfos(items));
            } catch (Exception ignored) {}
            // Reached whether or not the system call succeeded, because the catch above swallows
            // every exception.
            publisher.recycleBitmaps(items);
        });
    }
}
