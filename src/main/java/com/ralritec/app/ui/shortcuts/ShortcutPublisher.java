/*
 * Tracks how the user uses the app and turns that into launcher shortcuts. Each record call
 * updates a usage row on a single background executor. The row keeps a capped moving average of
 * when the action happens and a score from it. After 25 records, on N_MR1 and later, a rebuild of
 * the dynamic shortcuts is scheduled. A rebuild maps the top actions to ShortcutItems, whose icons
 * may arrive later from Fresco or a web request, and wraps them in a ShortcutBatch. The batch
 * publishes only when every icon is settled, and asynchronous loads call dispatchPending to flush
 * batches from a static queue. Pinned shortcuts are rebuilt the same way and updated in place.
 */
package com.ralritec.app.ui.shortcuts;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextPaint;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.theme.AvatarBitmaps;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.launcher.LauncherActivity;
import com.ralritec.core.models.AppUsageAction;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.User;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.room.AppExecutors;
import com.ralritec.core.web.GetUserResult;
import com.ralritec.core.web.ParamMap;

import app.bundle.StringUtils;
import app.courses.CourseCacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ShortcutPublisher {

    /**
     * Single background thread for database work, item building and Fresco callbacks, so those
     * steps run one at a time in submission order.
     */
    private Executor executor;
    /**
     * Package-private so the batch subclasses can publish through it; recordUsage also uses it to
     * start a refresh.
     */
    AppExecutors.MainThreadExecutor taskRunner;
    Context context;
    private boolean ready;
    private AppDatabase database;
    /**
     * Records since the last dynamic refresh; incremented on the executor and reset by
     * refreshDynamicShortcuts.
     */
    private int actionsSinceRefresh;
    /**
     * Icon edge in pixels, from the launcher's large icon size, or 96 when the activity service is
     * unavailable.
     */
    private final int iconSize;
    private static final Bitmap.Config iconConfig = Bitmap.Config.RGB_565;

    /**
     * One shortcut under construction; label, intent and icon may be filled in later on another
     * thread.
     */
    static class ShortcutItem {

        private AppUsageAction action;

        private Intent intent;
        private String label;
        private Bitmap icon;

        /**
         * 0 while the icon is loading (the default), 1 when it failed, 2 once an icon is set;
         * ShortcutBatch.getState reads these same codes.
         */
        private int iconType;

        public ShortcutItem(AppUsageAction action) {
            this.action = action;
        }

        public AppUsageAction getAction() {
            return action;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public Intent getIntent() {
            return intent;
        }

        public String getLabel() {
            return label;
        }

        public int getIconType() {
            return iconType;
        }

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setIconType(int iconType) {
            this.iconType = iconType;
        }
    }

    abstract static class ShortcutBatch {

        private List<ShortcutItem> items;
        /**
         * Static, so batches from every publisher wait in one shared queue in submission order.
         */
        private static List<ShortcutBatch> pending = new ArrayList<>();

        public ShortcutBatch(List<ShortcutItem> items) {
            this.items = items;
        }

        public ShortcutBatch(final ShortcutItem item) {
            this.items = new ArrayList<>();
            this.items.add(item);
        }

        /**
         * Called after an item's icon settles. It walks the queue in order and skips batches still
         * pending. It removes the first batch that has settled, publishing it if valid and
         * dropping it if invalid. The break right after remove is needed because continuing a
         * for-each over a modified ArrayList throws ConcurrentModificationException, so each call
         * settles at most one batch.
         */
        static synchronized void dispatchPending() {
            for (ShortcutBatch batch : pending) {
                int state = batch.getState();
                if (state == 0)
                    continue;

                pending.remove(batch);
                if (state == 2)
                    batch.onReady(batch.items);

                break;
            }
        }

        /**
         * A batch whose icons are all ready publishes at once, as static and code shortcuts do.
         * One with a loading item is queued, and an invalid one is dropped without onReady.
         */
        static void submit(ShortcutBatch batch) {
            int state = batch.getState();
            if (state == 2) {
                batch.onReady(batch.items);
            } else if (state == 0) {
                pending.add(batch);
            }
        }

        // 0 = pending
        // 1 = invalid
        // 2 = valid with bitmaps
        public int getState() {
            // Starts valid and only downgrades. Any type 1 item returns 1 at once, while a type 0
            // item marks the batch pending but keeps scanning in case a later item is invalid.
            // Example: types 2,0,1 give 1, and types 2,0,2 give 0; an empty list gives 2.
            int state = 2;
            for (ShortcutItem item : items) {
                switch (item.getIconType()) {
                    case 0: state = 0; break;
                    case 1: return 1;
                }
            }

            return state;
        }

        public abstract void onReady(List<ShortcutItem> items);
    }

    final void recycleBitmaps(List<ShortcutItem> items) {
        for (ShortcutItem item : items) {
            if (item.getIcon() != null)
                item.getIcon().recycle();
        }
    }

    /**
     * Unknown action names build null and nothing is pinned.
     */
    private void pinShortcut(String action, final String identifier) {
        final ShortcutItem item = buildShortcut(new AppUsageAction(action, identifier));
        if (item == null)
            return;

        ShortcutBatch.submit(new ShortcutBatch(item) {
            @Override
            public void onReady(List<ShortcutItem> items) {
                // Uses the same full id as toShortcutInfos, so refreshPinnedShortcuts can parse it
                // back with fromFullId and update this pin.
                ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(context, item.getAction().getFullId());
                shortcutBuilder.setIcon(IconCompat.createWithBitmap(item.getIcon()));
                shortcutBuilder.setShortLabel(item.getLabel());
                shortcutBuilder.setIntent(item.getIntent());
                shortcutBuilder.setAlwaysBadged();

                ShortcutInfoCompat shortcut = shortcutBuilder.build();
                // Passing no IntentSender means the app is not told whether the user accepted the
                // pin.
                ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
                recycleBitmaps(items);
            }
        });
    }

    /**
     * Running on the single executor keeps the read-modify-write of a row from interleaving with
     * another record call.
     */
    private void recordUsage(String action, String identifier) {
        executor.execute(() -> {
            // load stored state
            AppUsageAction state = database.getAppUsageDao().findByActionAndIdentifier(action, identifier);
            if (state == null) {
                state = new AppUsageAction(action, identifier);
            } else {
                state.setCount(state.getCount() + 1);

                long avgActionTime = state.getAvgActionMillis();
                // Moving average where the old value weighs at most 5 against the new time.
                // Example: average 1000, count now 3, time 2000 gives (3000+2000)/4 = 1250; at
                // count 9 the weight stays 5, giving (5000+2000)/6 = 1166.
                int countLimited = Math.min(state.getCount(), 5);
                long millis = System.currentTimeMillis();
                avgActionTime = (avgActionTime * countLimited + millis) / (countLimited + 1);
                state.setAvgActionMillis(avgActionTime);
            }

            // save state
            state.setScore(computeScore(state));
            database.getAppUsageDao().insert(state);

            actionsSinceRefresh++;
            // Dynamic shortcuts need N_MR1, so below it no refresh is scheduled here.
            if (actionsSinceRefresh >= 25 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // reload shortcuts
                taskRunner.execute(this::refreshDynamicShortcuts);
            }
        });
    }

    /**
     * Score rises by one for each tenfold rise in count and by one for each week the average time
     * lies past a fixed base. Example: count 100 gives 2, and an average three weeks past the base
     * adds 3, for a score of 5.
     */
    private double computeScore(AppUsageAction action) {
        final long FIRST_VALID_MILLIS = 1546300800000L;
        final long WEEK = 604800;

        // Divides by 1000 so the gap is in seconds, the same unit as WEEK.
        int timeDelta = (int)((action.getAvgActionMillis() - FIRST_VALID_MILLIS) / 1000);
        double countScore = Math.log10(action.getCount());
        return countScore + (double)timeDelta / WEEK;
    }

    /**
     * Gets a reference time from the DAO for the profile and messenger actions. It deletes rows
     * older than one day (24*60*60*1000 ms) before that time; a result of 0 or less deletes
     * nothing.
     */
    private void deleteStaleActions() {
        long timestamp = database.getAppUsageDao().getAverageMillisForActions(40, "open-profile", "messenger-send");
        if (timestamp > 0)
            database.getAppUsageDao().deleteOlderThan(timestamp - 24 * 60 * 60 * 1000);
    }

    /**
     * Every shortcut opens LauncherActivity, which gets the target through the action and actionId
     * extras. The framework rejects shortcut intents that have no action, so one is set here.
     */
    private Intent buildActionIntent(String action, String extra) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("action", action);
        intent.putExtra("actionId", extra);
        return intent;
    }

    /**
     * Any name not listed returns null and callers skip it. Course, challenge and profile items
     * come back still loading, so their batches wait in the queue.
     */
    private ShortcutItem buildShortcut(AppUsageAction action) {
        switch (action.getAction()) {
            case "new-code":
                return buildCodeShortcut(action);
            case "new-post":
                return buildStaticShortcut(action, buildActionIntent("NewPost", null),
                        R.string.app_shortcut_new_post, createIconBitmap(R.drawable.ic_create_white));
            case "new-question":
                return buildStaticShortcut(action, buildActionIntent("NewQuestion", null),
                        R.string.app_shortcut_new_question, createIconBitmap(R.drawable.tab_discuss));
            case "open-course":
                return buildCourseShortcut(action);
            case "start-challenge":
                return buildChallengeShortcut(action);
            case "open-profile":
                return buildProfileShortcut(action, buildUrlIntent("/profile/" + action.getIdentifier() + "/"), R.string.app_shortcut_open_profile);
            case "messenger-send":
                return buildProfileShortcut(action, buildActionIntent("OpenConversation", action.getIdentifier()), R.string.app_shortcut_new_message);
        }

        return null;
    }

    private ShortcutItem buildChallengeShortcut(final AppUsageAction action) {
        // Integer.parseInt throws for a non-numeric identifier, so these actions must carry a
        // numeric course id.
        int courseId = Integer.parseInt(action.getIdentifier());
        final ShortcutItem item = new ShortcutItem(action);

        CourseInfo courseInfo = App.getInstance().getAdManager().findCourseInfo(courseId);
        if (courseInfo == null)
            return null;
        item.setLabel(context.getString(R.string.app_shortcut_new_challenge, courseInfo.getLanguageName()));
        item.setIntent(buildActionIntent("NewChallenge", Integer.toString(courseInfo.getId())));

        // Tries the cached thumbnail file first and falls back to the remote course icon through
        // loadBitmap.
        String scheme = "file://", path = CourseCacheManager.courseThumbnailPath(context, courseId);
        String iconUrl = App.getInstance().getWorkManager().getCourseIconUrl(courseId);
        // The type is set before dispatchPending so the waiting batch sees the item's final state.
        loadBitmap(bitmap -> {
            if (bitmap != null) {
                item.setIcon(AvatarBitmaps.createCircularBitmap(bitmap, Color.WHITE, 0));
                item.setIconType(2);
            } else {
                item.setIconType(1);
            }
            ShortcutBatch.dispatchPending();
        }, scheme + path, iconUrl);

        return item;
    }

    /**
     * Draws the icon locally, so the item is ready at once. The identifier selects a row in three
     * parallel arrays: languages, names and colors. Those arrays must keep the same order and
     * length.
     */
    private ShortcutItem buildCodeShortcut(AppUsageAction action) {
        ShortcutItem item = new ShortcutItem(action);
        List<String> languages = Arrays.asList(context.getResources().getStringArray(R.array.code_editor_languages));

        int index = languages.indexOf(action.getIdentifier());
        if (index != -1) {
            String name = context.getResources().getStringArray(R.array.code_editor_language_names)[index];
            int color = Color.parseColor(context.getResources().getStringArray(R.array.code_editor_language_colors)[index]);

            item.setLabel(context.getString(R.string.app_shortcut_new_code, name));

            final String text = action.getIdentifier();
            final Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, iconConfig);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(iconSize * 0.375f);
            textPaint.setTypeface(Typeface.SANS_SERIF);

            float textWidth = textPaint.measureText(text);
            // Centres the text horizontally by its measured width. Vertically it subtracts half of
            // descent plus ascent, which is negative. Example: height 96, ascent -33, descent 9
            // puts the baseline at 48+12 = 60.
            canvas.drawText(text, (int)((canvas.getWidth() - textWidth) / 2),
                    (int)(canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2), textPaint);

            item.setIcon(bitmap);
            item.setIconType(2);
            item.setIntent(buildActionIntent("NewCode", action.getIdentifier()));

        } else {
            // An unknown language marks the item invalid, so any batch holding it reports state 1
            // and is dropped.
            item.setIconType(1);
        }

        return item;
    }

    /**
     * Returns null before creating an item when the course is unknown.
     */
    private ShortcutItem buildCourseShortcut(AppUsageAction action) {
        final int courseId = Integer.parseInt(action.getIdentifier());
        CourseInfo courseInfo = App.getInstance().getAdManager().findCourseInfo(courseId);
        if (courseInfo == null)
            return null;

        final ShortcutItem item = new ShortcutItem(action);
        item.setLabel(context.getString(R.string.app_shortcut_open_course, courseInfo.getName()));
        item.setIntent(buildUrlIntent("/learn/" + courseInfo.getAlias() + "/"));

        String scheme = "file://", path = CourseCacheManager.courseThumbnailPath(context, courseId);
        String iconUrl = App.getInstance().getWorkManager().getCourseIconUrl(courseId);
        loadBitmap(bitmap -> {
            if (bitmap != null) {
                item.setIcon(AvatarBitmaps.createCircularBitmap(bitmap, Color.WHITE, 0));
                item.setIconType(2);
            } else {
                item.setIconType(1);
            }
            ShortcutBatch.dispatchPending();
        }, scheme + path, iconUrl);

        return item;
    }

    private ShortcutItem buildStaticShortcut(AppUsageAction action, Intent intent, int label, Bitmap icon) {
        ShortcutItem item = new ShortcutItem(action);
        item.setIconType(2);
        item.setLabel(context.getString(label));
        item.setIcon(icon);
        item.setIntent(intent);

        return item;
    }

    private Intent buildUrlIntent(String url) {
        return buildActionIntent("OpenURL", url);
    }

    /**
     * Label and icon both wait on the Profile/GetUser request. The item stays at type 0 until that
     * callback sets 1 or 2 and calls dispatchPending.
     */
    private ShortcutItem buildProfileShortcut(final AppUsageAction action, Intent intent, final int label) {
        final int userId = Integer.parseInt(action.getIdentifier());
        final ShortcutItem item = new ShortcutItem(action);
        item.setIntent(intent);

        App.getInstance().getWebService().request(GetUserResult.class, "Profile/GetUser", ParamMap.create().add("id", userId), result -> {

            if (result.isSuccessful()) {
                User user = result.getUser();
                item.setLabel(context.getString(label, StringUtils.sanitizeBidi(user.getName())));
                // With no avatar URL, the avatar is generated from the name, so no second load is
                // needed.
                if (user.getAvatarUrl() == null) {
                    item.setIcon(AvatarBitmaps.createAvatarBitmap(user.getName(), iconSize));
                    item.setIconType(2);
                    ShortcutBatch.dispatchPending();
                } else {
                    loadBitmap(bitmap -> {
                        if (bitmap != null) {
                            item.setIcon(AvatarBitmaps.createCircularBitmap(bitmap, Color.WHITE, 0));
                            item.setIconType(2);
                        } else {
                            item.setIconType(1);
                        }
                        ShortcutBatch.dispatchPending();
                    }, user.getAvatarUrl());
                }
            } else {
                item.setIconType(1);
                ShortcutBatch.dispatchPending();
            }
        });

        return item;
    }

    private interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    // tries each uri in turn until one yields a bitmap
    private void loadBitmap(final BitmapCallback callback, final String... uris) {
        // Every caller passes at least one URI; with none, the callback is never invoked.
        if (uris.length == 0)
            return;
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequest request = ImageRequest.fromUri(uris[0]);
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, null);
        // Results arrive on the executor. Fresco only guarantees the decoded bitmap during
        // onNewResultImpl, so callbacks must use it before returning.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap != null) {
                    callback.onBitmap(bitmap);
                } else {
                    // A null result counts as a failure, so the next URI is tried.
                    onFailureImpl(null);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if (uris.length > 1) {
                    // Example: [file, remote] tries the file, then [remote], and only then reports
                    // null.
                    loadBitmap(callback, Arrays.copyOfRange(uris, 1, uris.length));
                } else
                    callback.onBitmap(null);
            }
        }, executor);
    }

    /**
     * Applies the user's chosen theme to the shared context so colorPrimary resolves to that
     * theme's color. If the lookup or setTheme throws, the context keeps its current theme.
     */
    private Bitmap createIconBitmap(int drawable) {
        // resolve primary color
        String theme = App.getInstance().getSettings().getThemeName();
        try {
            int themeId = context.getResources().getIdentifier(theme, "style", context.getPackageName());
            context.setTheme(themeId);
        } catch (Exception ignored) {}

        return AvatarBitmaps.createCircleIcon(context, drawable, iconSize, ColorUtils.resolveThemeColor(context, R.attr.colorPrimary), 20);
    }

    /**
     * Ids come from getFullId, so shortcuts with matching ids are replaced or updated by the
     * system calls that receive this list.
     */
    final List<ShortcutInfo> toShortcutInfos(List<ShortcutItem> items) {
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        for (ShortcutItem item : items) {
            shortcuts.add(new ShortcutInfo.Builder(context, item.getAction().getFullId())
                    .setIcon(Icon.createWithBitmap(item.getIcon()))
                    .setShortLabel(item.getLabel())
                    .setIntent(item.getIntent()).build());
        }

        return shortcuts;
    }

    public ShortcutPublisher(Context context, AppDatabase database) {
        this.context = context;
        this.database = database;
        this.executor = Executors.newSingleThreadExecutor();
        this.taskRunner = new AppExecutors.MainThreadExecutor();

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null)
            iconSize = am.getLauncherLargeIconSize();
        else
            iconSize = 96;
    }

    private boolean containsAction(List<AppUsageAction> list, String action) {
        for (AppUsageAction item : list) {
            if (item.getAction().equals(action))
                return true;
        }
        return false;
    }

    public void markReady() {
        ready = true;
    }

    /**
     * Reads pinned shortcuts on the calling thread and keeps those whose id parses back into an
     * action. It rebuilds them on the executor, and ShortcutUpdater then updates only shortcuts
     * that already exist.
     */
    public void refreshPinnedShortcuts() {
        ShortcutManager mgr = context.getSystemService(ShortcutManager.class);
        if (mgr == null)
            return;

        List<AppUsageAction> actions = new ArrayList<>();
        for (ShortcutInfo shortcut : mgr.getPinnedShortcuts()) {
            AppUsageAction action = AppUsageAction.fromFullId(shortcut.getId());
            if (action != null)
                actions.add(action);
        }

        if (actions.size() == 0)
            return;

        executor.execute(() -> {

            final List<ShortcutItem> items = new ArrayList<>();
            for (AppUsageAction action : actions) {
                ShortcutItem item = buildShortcut(action);
                if (item != null)
                    items.add(item);
            }

            ShortcutBatch.submit(new ShortcutUpdater(this, items));
        });
    }

    public void refreshDynamicShortcuts() {
        // The counter is reset before the rebuild is queued, so records made in the meantime count
        // toward the next refresh.
        actionsSinceRefresh = 0;
        executor.execute(() -> {

            deleteStaleActions();
            List<AppUsageAction> actions = database.getAppUsageDao().getTopActions(5, 2);
            // Pads the list with the two built-in actions up to five, skipping any already
            // present. Example: three top actions give five, and four give five with new-post
            // only.
            if (actions.size() < 5 && !containsAction(actions, "new-post")) {
                actions.add(new AppUsageAction("new-post", ""));
            }
            if (actions.size() < 5 && !containsAction(actions, "new-question")) {
                actions.add(new AppUsageAction("new-question", ""));
            }

            List<ShortcutItem> items = new ArrayList<>();
            for (AppUsageAction action : actions) {
                ShortcutItem item = buildShortcut(action);
                if (item != null)
                    items.add(item);
            }

            // Items that built as null were left out above.
            ShortcutBatch.submit(new DynamicShortcutsSetter(this, items));
        });
    }

    public void recordAction(String action) {
        recordUsage(action, "");
    }

    public void recordCountedAction(String action, int identifier) {
        recordUsage(action, Integer.toString(identifier));
    }

    public void recordActionWithId(String action, String identifier) {
        recordUsage(action, identifier);
    }

    /**
     * The id is stored as its decimal string, matching the format recordCountedAction uses.
     */
    public void pinShortcutWithId(String action, int userId) {
        pinShortcut(action, Integer.toString(userId));
    }

    public boolean isReady() {
        return ready;
    }
}
