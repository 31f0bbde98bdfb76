/*
 * Pushes refreshed labels, icons and intents for a ready batch to shortcuts the launcher already
 * holds, then recycles the batch's bitmaps.
 */
package com.ralritec.app.ui.shortcuts;

import android.content.pm.ShortcutManager;

import java.util.List;

class ShortcutUpdater extends ShortcutPublisher.ShortcutBatch {

    final ShortcutPublisher publisher;

    ShortcutUpdater(ShortcutPublisher publisher, List<ShortcutPublisher.ShortcutItem> items) {
        super(items);
        this.publisher = publisher;
    }

    @Override
    public void onReady(final List<ShortcutPublisher.ShortcutItem> items) {
        publisher.taskRunner.execute(() -> {
            ShortcutManager shortcutManager = publisher.context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null)
                shortcutManager.updateShortcuts(publisher.toShortcutInfos(items));

            // Recycling happens only after the system call has returned.
            publisher.recycleBitmaps(items);
        });
    }
}
