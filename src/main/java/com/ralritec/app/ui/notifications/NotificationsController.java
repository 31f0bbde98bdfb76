/*
 * Turns server pushes, chat messages and streak status into either system notifications or an
 * in-app popup window, and keeps the notification list and the badge count in step with the web
 * service. Push data enters through handleData. A push whose referenceId is a positive number
 * while an activity is resumed is queued in pendingPopups and shown only once its item is found in
 * allItems, fetching the latest page first if needed; any other push goes straight to
 * presentNotification. allItems keeps the raw server items in arrival order, and visibleItems
 * keeps the grouped, newest-first rows built from the same objects, so marking an item clicked in
 * one is seen in the other. The popup window exists only below API 21; otherwise in-app alerts are
 * posted to the in_app_notification channel.
 */
package com.ralritec.app.ui.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.messaging.MessagingHelper;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.common.widgets.RoundListener;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.ui.launcher.LauncherActivity;
import com.ralritec.app.theme.AvatarBitmaps;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.views.GroupAvatarDraweeView;
import com.ralritec.core.models.NotificationItem;
import com.ralritec.core.models.StreakStatus;
import com.ralritec.core.models.User;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;
import com.ralritec.core.models.messenger.Participant;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.web.GetNotificationsResult;
import com.ralritec.core.web.GetStreakStatusResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import app.courses.CurrentUser;
import app.bundle.StringUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotificationsController {
    /**
     * Host application, used as the Context for every system call and as the source of
     * preferences, the current activity and the other managers.
     */
    App app;

    private WebService webService;

    /**
     * Created only below API 21 in the constructor and never replaced, so every popup path checks
     * it for null and otherwise falls back to a system notification.
     */
    private PopupNotificationView popupView;

    private AppDatabase database;

    private Handler mainHandler;

    /**
     * Last value passed to updateBadge; fetchLatestNotifications reports it to its callback and
     * markRead counts it down.
     */
    private int badgeCount;

    /**
     * Result of the most recent isPopupBlocked call, which recomputes it each time;
     * resumeAfterBlock retries popups only when that last check found them blocked.
     */
    private boolean popupBlocked;

    /**
     * Keeps refreshPopups to one outstanding fetch; the fetch callback clears it on every path,
     * including failure, so a later call can try again.
     */
    private boolean isFetching;

    /**
     * Sound used for in-app notifications and for the in_app_notification channel; it must be set
     * before createChannels runs.
     */
    private Uri defaultSoundUri;

    private BadgeListener badgeListener;

    /**
     * Id of the last raw item of the most recent page, sent as fromId by loadNotifications; only
     * groupNotifications with its flag set changes it, and clearCache resets it to null.
     */
    private Integer lastFetchedId;

    /**
     * Grouped rows, newest id first, where a group of three or more appears once with the rest in
     * its merged list; getVisibleItems hands out this list itself.
     */
    private List<NotificationItem> visibleItems = new ArrayList<>();

    /**
     * Raw, ungrouped items in the order the server sent them; showPendingPopup searches it by id
     * and fetchLatestNotifications compares it with a new page.
     */
    private List<NotificationItem> allItems = new ArrayList<>();

    /**
     * Push payloads waiting for their item to be loaded, keyed by notification id; SparseArray
     * keeps keys in ascending order, so keyAt(0) is always the smallest waiting id, and a second
     * push with the same id overwrites the first.
     */
    private SparseArray<Map<String, String>> pendingPopups = new SparseArray<>();

    /**
     * Time in milliseconds of the last streak request; zero lets the next checkStreakStatus call
     * run at once, and a failed request sets it back to zero.
     */
    private long lastStreakCheck;

    public NotificationsController(App app, WebService webService) {
        this.app = app;
        this.webService = webService;
        this.database = app.getDatabase();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.defaultSoundUri = Uri.parse("android.resource://" + app.getPackageName() + "/2131755009");
        // Runs after defaultSoundUri is assigned because the in_app_notification channel is given
        // that sound when created.
        createChannels(app);
        if (Build.VERSION.SDK_INT < 21) {
            this.popupView = new PopupNotificationView();
        }
    }

    // Shows the first queued push if its notification is already loaded and not yet seen or clicked.
    private boolean showPendingPopup(boolean paramBoolean) {
        // Both callers check that the queue is not empty first, so keyAt(0) is the smallest
        // waiting id.
        int i = this.pendingPopups.keyAt(0);
        boolean bool = false;
        for (NotificationItem item : this.allItems) {
            // An item with the right id that is already seen or clicked is passed over, so the
            // search goes on and bool stays false unless another item has the same id.
            if (item.getId() != i || item.isSeen() || item.isClicked()) continue;
            if (this.popupView != null) {
                this.popupView.show(item);
            } else {
                // Without a popup window the payload becomes a system notification that uses the
                // loaded item for title, avatar and channel; the delayed refreshPopups then tries
                // the next queued id three seconds later.
                presentNotification(this.pendingPopups.get(i), item);
                this.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        NotificationsController.this.refreshPopups();
                    }
                }, 3000L);
            }
            bool = true;
            break;
        }
        // The head entry goes when it was shown or when the caller forces it; with false, an entry
        // whose item is not loaded yet stays for the next fetch.
        if (bool || paramBoolean)
            this.pendingPopups.remove(i);
        return bool;
    }

    private void drainPopups() {
        // Each pass drops the head entry, because of true, and the loop stops at the first one
        // shown or when the queue is empty. Example: queue {10, 12} with only 12 loaded and
        // unseen: pass one drops 10 and returns false, pass two shows 12 and returns true.
        while (this.pendingPopups.size() != 0 && !showPendingPopup(true)) {
        }
    }

    /**
     * Picks the avatar source in order: a URL is fetched and rounded asynchronously; failing that,
     * an avatar is generated from the name; failing both, the callback gets null. The last two
     * call back before this method returns, the first later on another thread, so callers must
     * work either way.
     */
    private void loadAvatarBitmap(String avatarUrl, int primaryColor, int avatarSize, String userName, final BitmapCallback callback) {
        if (avatarUrl != null) {
            fetchRoundedBitmap(avatarUrl, primaryColor, avatarSize, callback);
        } else if (userName != null) {
            callback.onBitmap(AvatarBitmaps.createAvatarBitmap(userName, 156));
        } else {
            callback.onBitmap(null);
        }
    }

    /**
     * Replaces every occurrence of the placeholder with the user's name and gives that name the
     * accent color and bold style. The next search starts after the inserted name, so a name
     * containing the placeholder is not replaced again. Example: "{action_user} liked" with name
     * "Ann" finds index 0, swaps the 13-character placeholder for "Ann", styles 0..3 and searches
     * on from 3.
     */
    private void highlightUserName(SpannableStringBuilder paramSpannableStringBuilder, String paramString, User paramUser) {
        String str = StringUtils.sanitizeBidi(paramUser.getName());
        int i = paramSpannableStringBuilder.toString().indexOf(paramString);
        while (i != -1) {
            paramSpannableStringBuilder.replace(i, paramString.length() + i, str);
            paramSpannableStringBuilder.setSpan(new ForegroundColorSpan(ColorUtils.resolveThemeColor(this.app, R.attr.colorAccent)), i, str.length() + i, 33);
            paramSpannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), i, str.length() + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = paramSpannableStringBuilder.toString().indexOf(paramString, i + str.length());
        }
    }

    /**
     * Steps, in order: give up if popups are blocked, nothing is queued or a fetch is already
     * running; try the already-loaded list without dropping anything; otherwise fetch the newest
     * page and drain the queue. Synchronized so two callers cannot both pass the isFetching check.
     */
    private synchronized void refreshPopups() {
        if (isPopupBlocked() || this.pendingPopups.size() == 0 || this.isFetching)
            return;
        if (showPendingPopup(false))
            return;
        this.isFetching = true;
        fetchLatestNotifications(false, new ResultCallback() {
            public void onLoaded(List<NotificationItem> param1List, int param1Int) {
                // A null list, which comes from a failed request or from a page equal to the
                // loaded one, leaves the queue untouched for a later call.
                if (param1List != null) {
                    // Checked again because the screen or the queue may have changed while the
                    // request was running.
                    if (NotificationsController.this.isPopupBlocked() || NotificationsController.this.pendingPopups.size() == 0) {
                        NotificationsController.this.isFetching = false;
                        return;
                    }
                    NotificationsController.this.drainPopups();
                }
                NotificationsController.this.isFetching = false;
            }
        });
    }

    /**
     * Keeps four places in agreement: the field, the optional listener, the launcher icon badge
     * and the notificationsCount preference.
     */
    final void updateBadge(int paramInt) {
        this.badgeCount = paramInt;
        if (this.badgeListener != null)
            this.badgeListener.onBadgeCountChanged(paramInt);
        ShortcutBadger.applyCount(this.app, paramInt);
        this.app.getPreferences().setInt("notificationsCount", paramInt);
    }

    @TargetApi(26)
    private NotificationChannel createChannel(String paramString1, String paramString2) {
        // Only reached from createChannels, inside its API 26 check, which the TargetApi
        // annotation relies on.
        NotificationChannel notificationChannel = new NotificationChannel(paramString1, paramString2, 3);
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        return notificationChannel;
    }

    /**
     * Formats the title text, then puts the actor's name in place of both placeholders; with a
     * null user the placeholders are left in the text.
     */
    private Spannable formatTitle(String paramString, User paramUser) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(TextFormatter.formatMessageText(this.app, StringUtils.sanitizeBidi(paramString), false));
        if (paramUser != null) {
            highlightUserName(spannableStringBuilder, "{action_user}", paramUser);
            highlightUserName(spannableStringBuilder, "{opponent}", paramUser);
        }
        return spannableStringBuilder;
    }

    private void presentNotification(Map<String, String> paramMap, NotificationItem paramNotificationItem) {
        String action = paramMap.get("action");
        CharSequence title = paramMap.get("title");
        CharSequence text = paramMap.get("text");
        // Applies the user's chosen theme to the application so the resolveThemeColor calls below
        // pick up that theme's colors; any exception while looking up or applying the style is
        // ignored.
        String themeName = App.getInstance().getSettings().getThemeName();
        try {
            int styleId = this.app.getResources().getIdentifier(themeName, "style", this.app.getPackageName());
            this.app.setTheme(styleId);
        } catch (Exception exception) {}
        String referenceId = paramMap.get("referenceId");
        String avatarUrl;
        int actionColor;
        int notificationId;
        String channelId;
        int avatarSize;
        // With a loaded item, its data wins over the payload: the channel comes from the item
        // type, the text from its formatted title, the avatar from its actor or achievement, and
        // the id from the item.
        if (paramNotificationItem != null) {
            channelId = getChannelForType(paramNotificationItem.getType());
            if (paramNotificationItem.getActionUser() != null) {
                avatarUrl = paramNotificationItem.getActionUser().getAvatarUrl();
                text = formatTitle(paramNotificationItem.getTitle(), paramNotificationItem.getActionUser());
            } else {
                avatarUrl = null;
            }
            // An achievement replaces the actor's avatar with the achievement icon, uses its color
            // for the ring and passes 15 as the size to the circular bitmap.
            if (paramNotificationItem.getAchievement() != null) {
                avatarUrl = this.app.getWorkManager().getAchievementIconUrl(paramNotificationItem.getAchievement().getId());
                actionColor = Color.parseColor(paramNotificationItem.getAchievement().getColor());
                avatarSize = 15;
            } else {
                avatarSize = 0;
                actionColor = 0;
            }
            notificationId = paramNotificationItem.getId();
        } else {
            // Without an item, everything comes from the push payload: channel from the action,
            // optional ring color, avatar URL and an id derived below.
            channelId = channelForAction(action);
            String actionColorValue = paramMap.get("actionColor");
            if (actionColorValue != null) {
                actionColor = Color.parseColor(actionColorValue);
            } else {
                actionColor = 0;
            }
            avatarUrl = paramMap.get("avatarUrl");
            // If actionId does not parse, the payload's avatarUrl stays with size 0.
            if ("ShowAchievement".equals(action)) {
                try {
                    int achievementId = Integer.parseInt(paramMap.get("actionId"));
                    avatarUrl = this.app.getWorkManager().getAchievementIconUrl(achievementId);
                    avatarSize = 15;
                } catch (Exception exception) {
                    avatarSize = 0;
                }
            } else {
                avatarSize = 0;
            }
            // Id rules: a numeric referenceId is used as is; "invite participant" uses the hash of
            // actionId, so later invites with the same actionId replace the earlier one; otherwise
            // a zero id becomes the current time cut to int. Example: referenceId "abc" fails to
            // parse, stays 0 and becomes the time.
            notificationId = 0;
            try {
                notificationId = Integer.parseInt(referenceId);
            } catch (NumberFormatException numberFormatException) {}
            if (action != null && action.equals("invite participant")) {
                notificationId = paramMap.get("actionId").hashCode();
            } else if (notificationId == 0) {
                notificationId = (int) System.currentTimeMillis();
            }
        }
        int primaryColor = ColorUtils.resolveThemeColor(this.app, R.attr.colorPrimary);
        // The ring is the achievement or payload color when one was found and the theme's primary
        // color otherwise.
        int ringColor = actionColor == 0 ? primaryColor : actionColor;
        Intent intent = new Intent(this.app, LauncherActivity.class);
        String tag;
        if (action != null) {
            intent.putExtra("action", action);
            String actionId = paramMap.get("actionId");
            String entityId = paramMap.get("entityId");
            intent.putExtra("actionId", actionId);
            intent.putExtra("entityId", entityId);
            // The tag is paired with the id in notify, so only a notification with the same tag
            // and id replaces this one. Example: action "LoadCode", actionId "5" and no entityId
            // give "LoadCode-5-null".
            tag = action.equals("invite participant") ? "Messenger" : (action + "-" + actionId + "-" + entityId);
        } else {
            tag = "general";
        }
        String trackingId = paramMap.get("trackingId");
        String sendDate = paramMap.get("sendDate");
        // Tracking extras are added only when both values are present.
        if (trackingId != null && sendDate != null) {
            intent.putExtra("trackingId", trackingId);
            intent.putExtra("sendDate", sendDate);
        }
        intent.putExtra("referenceId", referenceId);
        intent.addFlags(536870912);
        // The notification id is also the request code, so different notifications get separate
        // PendingIntents and their extras do not overwrite each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.app, notificationId, intent, 1073741824);
        // A resumed activity means the user is in the app: the notification goes to
        // in_app_notification with an explicit priority and sound, otherwise to the channel chosen
        // above.
        boolean inApp = this.app.getCurrentActivity() != null && this.app.getCurrentActivity().isResumed();
        String channel = inApp ? "in_app_notification" : channelId;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.app, channel);
        builder.setSmallIcon(R.drawable.ic_push_icon);
        builder.setColor(primaryColor);
        builder.setContentTitle(title);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        if (inApp) {
            builder.setPriority(1);
            builder.setSound(this.defaultSoundUri);
            builder.setDefaults(6);
        } else {
            builder.setDefaults(7);
        }
        final String eventTag = tag;
        final int finalNotifId = notificationId;
        // The notification is posted only inside the avatar callback, so it appears after the
        // image has loaded or failed; tag, id and builder are copied to finals for that callback.
        loadAvatarBitmap(avatarUrl, ringColor, avatarSize, paramMap.get("userName"), new BitmapCallback() {
            public void onBitmap(Bitmap param1Bitmap) {
                builder.setLargeIcon(param1Bitmap);
                ((NotificationManager) NotificationsController.this.app.getSystemService("notification")).notify(eventTag, finalNotifId, builder.build());
            }
        });
    }

    private void showStreakNotification(StreakStatus paramStreakStatus) {
        String themeName = App.getInstance().getSettings().getThemeName();
        try {
            int i = this.app.getResources().getIdentifier(themeName, "style", this.app.getPackageName());
            this.app.setTheme(i);
        } catch (Exception exception) {}
        // Builds the same streak layout as the popup, as RemoteViews for both the normal and the
        // expanded content.
        RemoteViews remoteViews = new RemoteViews(this.app.getPackageName(), R.layout.dialog_notification_xp_remote);
        remoteViews.setProgressBar(R.id.streak_progress, paramStreakStatus.getStreakMax(), paramStreakStatus.getStreak(), false);
        remoteViews.setTextViewText(R.id.notification_text, paramStreakStatus.getTitle());
        remoteViews.setTextViewText(R.id.notification_description, paramStreakStatus.getMessage());
        remoteViews.setTextViewText(R.id.streak_progress_text, paramStreakStatus.getStreak() + "/" + paramStreakStatus.getStreakMax());
        Intent intent = new Intent(this.app, LauncherActivity.class);
        intent.putExtra("action", "LoadProfile");
        // Request code and notification id are both fixed at 42, so a new streak notice replaces
        // the one before it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.app, 42, intent, 1073741824);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.app, "in_app_notification");
        builder.setSmallIcon(R.drawable.ic_push_icon);
        builder.setColor(ColorUtils.resolveThemeColor(this.app, R.attr.colorPrimary));
        builder.setContentTitle(paramStreakStatus.getTitle());
        builder.setContent(remoteViews);
        builder.setCustomBigContentView(remoteViews);
        builder.setPriority(1);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(paramStreakStatus.getMessage()));
        builder.setContentText(paramStreakStatus.getMessage());
        builder.setSound(this.defaultSoundUri);
        builder.setAutoCancel(true);
        builder.setDefaults(6);
        builder.setContentIntent(pendingIntent);
        ((NotificationManager) this.app.getSystemService("notification")).notify(42, builder.build());
        // The streak notice is cancelled by its id five seconds after posting.
        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                NotificationsController.this.cancelNotification(42);
            }
        }, 5000L);
    }

    private void queuePopup(int paramInt, Map<String, String> paramMap) {
        // Queues first, then tries to show, so the refreshPopups call already sees the new entry.
        this.pendingPopups.put(paramInt, paramMap);
        refreshPopups();
        refreshUnseenCount();
    }

    /**
     * Loads through the Fresco pipeline. With CallerThreadExecutor the callback runs on whatever
     * thread delivers the result; a failure or a null bitmap gives the callback null, and a bitmap
     * is rounded with the given ring color and size.
     */
    private void fetchRoundedBitmap(String paramString, final int primaryColor, final int avatarSize, final BitmapCallback callback) {
        Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(paramString), this.app.getApplicationContext()).subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onFailureImpl(DataSource param1DataSource) {
                callback.onBitmap(null);
            }

            @Override
            public void onNewResultImpl(Bitmap param1Bitmap) {
                if (param1Bitmap != null) {
                    callback.onBitmap(AvatarBitmaps.createCircularBitmap(param1Bitmap, primaryColor, avatarSize));
                } else {
                    callback.onBitmap(null);
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Maps push action strings to channel ids; null and unknown actions go to
     * general_notification.
     */
    private String channelForAction(String paramString) {
        if (paramString == null)
            return "general_notification";
        switch (paramString) {
            case "LoadContest":
            case "LoadChallenge":
                return "challenge_notification";
            case "LoadDiscussion":
                return "qa_notification";
            case "LoadCode":
                return "playground_notification";
            case "LoadLessonComments":
            case "LoadCodeComments":
                return "comment_notification";
            default:
                return "general_notification";
        }
    }

    // Groups items by group id: groups of three or more are merged into their first item.
    private List<NotificationItem> groupNotifications(List<NotificationItem> paramList, boolean paramBoolean) {
        // LinkedHashMap keeps groups in the order their first item arrived, though the result is
        // sorted again below.
        LinkedHashMap<Object, List<NotificationItem>> linkedHashMap = new LinkedHashMap<>();
        for (NotificationItem notificationItem : paramList) {
            List<NotificationItem> list;
            if (linkedHashMap.containsKey(notificationItem.getGroupId())) {
                list = linkedHashMap.get(notificationItem.getGroupId());
            } else {
                list = new ArrayList<>();
                linkedHashMap.put(notificationItem.getGroupId(), list);
            }
            list.add(notificationItem);
        }
        // Paging side effect: with the flag set, the id of the last raw item, taken before
        // sorting, becomes lastFetchedId; an empty page leaves it unchanged.
        if (paramBoolean && !paramList.isEmpty()) {
            NotificationItem notificationItem = paramList.get(paramList.size() - 1);
            this.lastFetchedId = Integer.valueOf(notificationItem.getId());
        }
        ArrayList<NotificationItem> arrayList = new ArrayList<>();
        Iterator<List<NotificationItem>> iterator = linkedHashMap.values().iterator();
        while (iterator.hasNext()) {
            List<NotificationItem> list = iterator.next();
            // A group of one gives its item, a group of two gives both items as separate rows, and
            // a larger group gives its first item carrying a subList view of the rest. Example:
            // group A [9, 7, 4] gives row 9 with merged [7, 4]; group B [8, 6] gives rows 8 and 6.
            NotificationItem notificationItem = list.get(0);
            arrayList.add(list.get(0));
            if (list.size() == 2) {
                arrayList.add(list.get(1));
                continue;
            }
            if (list.size() >= 3)
                notificationItem.setMerged(list.subList(1, list.size()));
        }
        // Sorts by id, highest first; continuing the example the rows become 9, 8, 6.
        // Collections.sort is stable, so equal ids keep their order.
        Collections.sort(arrayList, new Comparator<NotificationItem>() {
            public int compare(NotificationItem param1NotificationItem1, NotificationItem param1NotificationItem2) {
                return (param1NotificationItem2.getId() > param1NotificationItem1.getId()) ? 1 : ((param1NotificationItem2.getId() < param1NotificationItem1.getId()) ? -1 : 0);
            }
        });
        return arrayList;
    }

    public boolean isBlockingBack() {
        // Back is consumed only when a popup is on screen and has just started dismissing.
        return (this.popupView != null) ? this.popupView.dismissCurrent() : false;
    }

    /**
     * Recomputes popupBlocked on every call. A current activity that implements BlockingScreen and
     * reports blocking wins; otherwise an attached popup blocks, while a missing or detached one
     * does not (a detached one is removed on the way). Without a popup window the answer is false
     * unless the activity blocks.
     */
    public boolean isPopupBlocked() {
        this.popupBlocked = false;
        BaseActivity baseActivity = App.getInstance().getCurrentActivity();
        if (baseActivity instanceof BlockingScreen && ((BlockingScreen) baseActivity).isBlocking()) {
            this.popupBlocked = true;
            return true;
        }
        if (this.popupView != null) {
            this.popupBlocked = !this.popupView.removeIfDetached();
        }
        return this.popupBlocked;
    }

    public void loadNotifications(int paramInt, final ResultCallback callback) {
        // Requests the page after lastFetchedId and appends to both lists; each page is grouped on
        // its own, so a group split across pages gives rows in both. The callback gets the grouped
        // rows and the raw item count, or null and 0 on failure.
        this.webService.request(GetNotificationsResult.class, "Profile/GetNotifications", ParamMap.create().add("fromId", this.lastFetchedId).add("count", paramInt), param1GetNotificationsResult -> {
            int i;
            List<NotificationItem> list;
            if (param1GetNotificationsResult.isSuccessful()) {
                i = param1GetNotificationsResult.getNotifications().size();
                list = groupNotifications(param1GetNotificationsResult.getNotifications(), true);
                this.visibleItems.addAll(list);
                this.allItems.addAll(param1GetNotificationsResult.getNotifications());
            } else {
                list = null;
                i = 0;
            }
            if (callback != null)
                callback.onLoaded(list, i);
        });
    }

    public void onAllNotificationsRead() {
        // Sent without ids. Locally, visibleItems and the merged lists hold the same objects as
        // allItems, so every loaded item ends up clicked, which also stops showPendingPopup from
        // showing any of them.
        this.webService.request(ServiceResult.class, "Profile/MarkNotificationsClicked", null, null);
        Iterator<NotificationItem> iterator = getVisibleItems().iterator();
        while (iterator.hasNext()) {
            NotificationItem notificationItem = iterator.next();
            if (notificationItem.getMerged() != null) {
                Iterator<NotificationItem> mergedIterator = notificationItem.getMerged().iterator();
                while (mergedIterator.hasNext())
                    mergedIterator.next().setClicked();
            }
            notificationItem.setClicked();
        }
    }

    public void markClicked(int paramInt) {
        // Reports one id as clicked; no local item is changed.
        this.webService.request(ServiceResult.class, "Profile/MarkNotificationsClicked", ParamMap.create().add("ids", new int[] { paramInt }), null);
    }

    public void markItemClicked(NotificationItem paramNotificationItem) {
        // Collects the ids of the item and its merged items that are not clicked yet, marks them
        // locally and sends them in one request; nothing is sent when all were already clicked.
        ArrayList<Integer> arrayList = new ArrayList<>();
        if (!paramNotificationItem.isClicked()) {
            arrayList.add(Integer.valueOf(paramNotificationItem.getId()));
            paramNotificationItem.setClicked();
        }
        if (paramNotificationItem.getMerged() != null)
            for (NotificationItem notificationItem : paramNotificationItem.getMerged()) {
                if (notificationItem.isClicked())
                    continue;
                notificationItem.setClicked();
                arrayList.add(Integer.valueOf(notificationItem.getId()));
            }
        if (arrayList.size() > 0)
            this.webService.request(ServiceResult.class, "Profile/MarkNotificationsClicked", ParamMap.create().add("ids", arrayList), null);
    }

    public void markOpened(int paramInt) {
        // Marks one id seen and refreshes the badge when the response comes back, whatever its
        // result.
        this.webService.request(ServiceResult.class, "Profile/MarkNotificationsSeen", ParamMap.create().add("ids", new int[] { paramInt }), param1ServiceResult -> refreshUnseenCount());
    }

    public void markSeenUpTo(int paramInt) {
        // Marks items seen starting from the given id; no local state changes.
        this.webService.request(ServiceResult.class, "Profile/MarkNotificationsSeen", ParamMap.create().add("fromId", Integer.valueOf(paramInt)), null);
    }

    public void resumeAfterBlock() {
        // Only the last isPopupBlocked result is checked, so this does nothing unless that call
        // found popups blocked.
        if (this.popupBlocked) {
            refreshPopups();
            this.app.getMessengerManager().resumeNotifications();
        }
    }

    public void trackDelivery(String paramString1, String paramString2) {
        // Reports a tracking id and send date, the same pair presentNotification puts into the
        // launch intent.
        this.webService.request(ServiceResult.class, "NotifyPushClicked", ParamMap.create().add("trackingId", paramString1).add("sendDate", paramString2), null);
    }

    public void detach() {
        // Removes the popup at once only in legacy window mode; otherwise the call has no effect.
        if (this.popupView != null)
            this.popupView.onPause();
    }

    public void fetchLatestNotifications(final boolean paramBoolean, final ResultCallback callback) {
        // Fetches the newest 20 items and replaces both lists only when the page looks different:
        // it is empty, fewer items are loaded than returned, or the first ids or the ids at the
        // page's last index differ. Example: loaded [30..11] and a new page [31..12] differ at the
        // first id, so both lists and the database are rewritten. An unchanged page or a failure
        // gives the callback null.
        this.webService.request(GetNotificationsResult.class, "Profile/GetNotifications", ParamMap.create().add("count", 20), param1GetNotificationsResult -> {
            List<NotificationItem> grouped;
            if (param1GetNotificationsResult.isSuccessful()) {
                List<NotificationItem> list = param1GetNotificationsResult.getNotifications();
                if (list.size() <= 0 || this.allItems.size() < list.size()
                        || this.allItems.get(0).getId() != list.get(0).getId()
                        || this.allItems.get(list.size() - 1).getId() != list.get(list.size() - 1).getId()) {
                    this.allItems.clear();
                    this.visibleItems.clear();
                    this.allItems.addAll(list);
                    grouped = groupNotifications(list, paramBoolean);
                    this.visibleItems.addAll(grouped);
                    this.database.clearNotifications();
                    this.database.saveNotifications(grouped);
                } else {
                    grouped = null;
                }
            } else {
                grouped = null;
            }
            // The int passed on is the current badge count, not the number of items.
            if (callback != null)
                callback.onLoaded(grouped, this.badgeCount);
        });
    }

    public void clearCache() {
        // Also resets lastFetchedId, so the next loadNotifications starts again without fromId.
        this.visibleItems.clear();
        this.allItems.clear();
        this.lastFetchedId = null;
    }

    /**
     * Drops the loaded list and zeroes the badge, e.g. when the user signs out.
     */
    public void clearAll() {
        clearCache();
        updateBadge(0);
    }

    /**
     * Brings the badge up to date and shows the streak status when it is due.
     */
    public void refresh() {
        // Both calls below need a signed-in user; checkStreakStatus checks this again for direct
        // callers.
        if (!this.app.getUserManager().isLoggedIn())
            return;
        refreshUnseenCount();
        checkStreakStatus();
    }

    public void checkStreakStatus() {
        if (!this.app.getUserManager().isLoggedIn())
            return;
        // Requests at most once per hour (3,600,000 ms). The time is stored before the request so
        // a second call in the meantime is skipped. Example: last check at 10:00, a call at 10:30
        // does nothing and one at 11:01 sends the request.
        if (this.lastStreakCheck + 3600000L < System.currentTimeMillis()) {
            this.lastStreakCheck = System.currentTimeMillis();
            this.webService.request(GetStreakStatusResult.class, "GetStreakStatus", null, param1GetStreakStatusResult -> {
                if (param1GetStreakStatusResult.isSuccessful()) {
                    // A status is shown only when popups are not blocked; a status that is skipped
                    // is not retried until the hour has passed.
                    if (param1GetStreakStatusResult.getStreakStatus() != null && !isPopupBlocked()) {
                        if (this.popupView != null) {
                            this.popupView.show(NotificationItem.XpNotification.create(param1GetStreakStatusResult.getStreakStatus()));
                        } else {
                            showStreakNotification(param1GetStreakStatusResult.getStreakStatus());
                        }
                    }
                } else {
                    // Failure clears the time so the next call retries at once.
                    this.lastStreakCheck = 0L;
                }
            });
        }
    }

    public void onNotificationsOpened() {
        // Sets the badge to the count stored under messenger_badge_key.
        updateBadge(this.app.getPreferences().getInt("messenger_badge_key", 0));
    }

    /**
     * Cancels every notification this app has posted, tagged or not.
     */
    public void cancelAll() {
        ((NotificationManager) this.app.getSystemService("notification")).cancelAll();
    }

    public void showMessageNotification(final List<Message> paramList, User paramUser, final Conversation paramConversation) {
        // The badge is refreshed first, even when the user turns out to be signed out below.
        refreshUnseenCount();
        // The first message supplies the conversation id, so the list must not be empty.
        final String conversationId = paramList.get(0).getConversationId();
        CurrentUser userSession = App.getInstance().getUserManager();
        if (!userSession.isLoggedIn())
            return;
        final String title = paramConversation.getDisplayName(userSession.getUserId(), this.app.getApplicationContext());
        // In-app path: with a resumed activity and a popup window, the last message becomes a
        // popup item and nothing is posted to the notification manager.
        if (this.app.getCurrentActivity() != null && this.app.getCurrentActivity().isResumed() && this.popupView != null) {
            Message lastMessage = paramList.get(paramList.size() - 1);
            // Text rules: type 1 messages go through the formatter; in a group other messages are
            // prefixed with the sender's name; otherwise the raw text is used.
            String text = lastMessage.getType() == 1
                    ? TextFormatter.formatMessageText(this.app.getApplicationContext(), lastMessage.getText(), false).toString()
                    : paramConversation.isGroup() ? paramUser.getName() + ": " + lastMessage.getText() : lastMessage.getText();
            final NotificationItem notificationItem = new NotificationItem();
            notificationItem.setType(51);
            notificationItem.setTitle(title);
            notificationItem.setMessage(text);
            notificationItem.setActionUser(paramUser);
            notificationItem.setMessageId(conversationId);
            // Posted to the main looper, since the popup adds a view to a window.
            this.mainHandler.post(new Runnable() {
                public void run() {
                    NotificationsController.this.popupView.show(notificationItem);
                }
            });
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) this.app.getSystemService("notification");
        // The conversation id's hash is the notification id, so new messages for one conversation
        // replace its existing notification; the request code is the current time.
        final int i = conversationId.hashCode();
        Intent intent = new Intent(this.app, LauncherActivity.class);
        intent.putExtra("action", "send message");
        intent.putExtra("actionId", conversationId);
        intent.addFlags(536870912);
        int requestCode = (int) System.currentTimeMillis();
        final PendingIntent pendingIntent = PendingIntent.getActivity(this.app, requestCode, intent, 1073741824);
        // Computed before the asynchronous avatar load, so the channel and sound follow whether
        // the app was in front when the messages arrived.
        final boolean bool = this.app.getCurrentActivity() != null && this.app.getCurrentActivity().isResumed();
        Log.d(MessagingHelper.TAG, "preparing notification icon for message: " + paramList.get(paramList.size() - 1).getText());
        // First loads the signed-in user's own avatar; on API 28+ it becomes the self Person of
        // the messaging style, and everything else is built inside this callback.
        loadAvatarBitmap(this.app.getUserManager().getAvatarUrl(), ColorUtils.resolveThemeColor(this.app, R.attr.colorPrimary), 0, this.app.getUserManager().getUserName(), new BitmapCallback() {
            public void onBitmap(Bitmap param1Bitmap) {
                final NotificationCompat.MessagingStyle messagingStyle;
                if (Build.VERSION.SDK_INT >= 28) {
                    // The self name comes from a format string whose argument is left empty.
                    String selfName = String.format(NotificationsController.this.app.getApplicationContext().getResources().getString(R.string.messenger_instead_your_name), "");
                    Person.Builder personBuilder = new Person.Builder();
                    if (param1Bitmap != null)
                        personBuilder.setIcon(IconCompat.createWithBitmap(param1Bitmap));
                    personBuilder.setName(selfName);
                    Person person = personBuilder.build();
                    messagingStyle = new NotificationCompat.MessagingStyle(person);
                } else {
                    messagingStyle = new NotificationCompat.MessagingStyle("");
                }
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationsController.this.app, bool ? "in_app_notification" : "general_notification");
                builder.setSmallIcon(R.drawable.ic_push_icon);
                builder.setColor(ContextCompat.getColor(NotificationsController.this.app, R.color.app_primary_color_700));
                builder.setStyle(messagingStyle);
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                // Takes the manager, the id and the builder. Further down it gets onSecondArrived
                // once this callback has finished setting up the builder, and onFirstArrived once
                // the group avatar has been drawn into the large icon.
                final RoundListener completionBlock = new MessengerNotificationTask(NotificationsController.this, notificationManager, i, builder);
                // An off-screen view laid out at 114 by 114 pixels and drawn into groupBitmap
                // through the canvas to make the group avatar.
                final GroupAvatarDraweeView groupAvatarDraweeView = new GroupAvatarDraweeView(NotificationsController.this.app);
                groupAvatarDraweeView.setConversationWithBadge(paramConversation, false);
                groupAvatarDraweeView.measure(114, 114);
                final Bitmap groupBitmap = Bitmap.createBitmap(114, 114, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(groupBitmap);
                groupAvatarDraweeView.layout(0, 0, 114, 114);
                // Only the last six messages are shown; the rest are counted in the sub text.
                int hiddenCount = paramList.size() - 6;
                // Counter shared by every avatar callback below; it sits in an array so the
                // anonymous classes can change it. Example: 8 messages give hiddenCount 2, the
                // loop covers indexes 2 to 7, and after six callbacks the counter reaches 8, equal
                // to the size, which marks the last one.
                final int[] iteration = { Math.max(0, hiddenCount) };
                boolean canReply = false;
                for (int index = iteration[0]; index < paramList.size(); index++) {
                    final Message message = paramList.get(index);
                    // A reply action is offered if any shown message has type 0 and a user id
                    // above 1.
                    if (message.getType() == 0 && message.getUserId() > 1)
                        canReply = true;
                    final Participant participant = paramConversation.getParticipant(message.getUserId());
                    // A sender missing from the participants is not shown but still counted.
                    String avatarUrl = participant == null ? null : participant.getAvatarUrl();
                    int primaryColor = ColorUtils.resolveThemeColor(NotificationsController.this.app, R.attr.colorPrimary);
                    String userName = participant == null ? null : participant.getUserName();
                    loadAvatarBitmap(avatarUrl, primaryColor, 0, userName, new BitmapCallback() {
                        public void onBitmap(Bitmap param2Bitmap) {
                            final boolean isLast;
                            // Avatar callbacks can run on different threads, so the message list
                            // and the counter are changed together under the style's lock.
                            synchronized (messagingStyle) {
                                if (participant != null) {
                                    // A failed avatar falls back to one generated from the
                                    // participant's name.
                                    Bitmap bitmap = param2Bitmap == null ? AvatarBitmaps.createAvatarBitmap(participant.getUserName(), 156) : param2Bitmap;
                                    // The sender name, with a trailing colon, is set only for type
                                    // 0 messages and only in groups or on API 28+; otherwise the
                                    // Person has no name.
                                    String senderName = message.getType() == 0 && (paramConversation.isGroup() || Build.VERSION.SDK_INT >= 28)
                                            ? participant.getUserName() + ":" : null;
                                    Person.Builder personBuilder = new Person.Builder();
                                    personBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
                                    personBuilder.setName(senderName);
                                    Person sender = personBuilder.build();
                                    messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(TextFormatter.formatMessageText(NotificationsController.this.app.getApplicationContext(), message.getText(), false), message.getDate().getTime(), sender));
                                }
                                isLast = ++iteration[0] == paramList.size();
                                // Callbacks can finish in any order, so once the counter shows all
                                // are done the messages are sorted by timestamp.
                                if (isLast) {
                                    Collections.sort(messagingStyle.getMessages(), new Comparator<NotificationCompat.MessagingStyle.Message>() {
                                        public int compare(NotificationCompat.MessagingStyle.Message m1, NotificationCompat.MessagingStyle.Message m2) {
                                            return Long.compare(m1.getTimestamp(), m2.getTimestamp());
                                        }
                                    });
                                }
                            }
                            // Drawing happens on the main looper outside the lock. The view is
                            // drawn once, then after 300 ms the conversation is set again and
                            // drawn a second time; that second drawing is cut into a circle and
                            // becomes the large icon.
                            if (isLast) {
                                Log.d(MessagingHelper.TAG, "ready icon for message: " + paramList.get(paramList.size() - 1).getText());
                                try {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            groupAvatarDraweeView.draw(canvas);
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    groupAvatarDraweeView.setConversation(paramConversation);
                                                    groupAvatarDraweeView.draw(canvas);
                                                    builder.setLargeIcon(AvatarBitmaps.createCircularBitmap(groupBitmap, ColorUtils.resolveThemeColor(NotificationsController.this.app, R.attr.colorPrimary), 0));
                                                    completionBlock.onFirstArrived();
                                                }
                                            }, 300L);
                                        }
                                    });
                                } catch (Exception exception) {
                                    Log.d(MessagingHelper.TAG, "exception for message: " + paramList.get(paramList.size() - 1).getText() + "\n" + exception.getMessage());
                                }
                            }
                        }
                    });
                }
                String shortTitle = null;
                // Hidden messages are counted in the sub text; on API 28+, a group title longer
                // than 20 characters is cut to 20 and given "...". Example: 9 messages give
                // hiddenCount 3.
                if (hiddenCount > 0) {
                    builder.setSubText(String.format(NotificationsController.this.app.getApplicationContext().getString(R.string.messenger_more_messages), Integer.valueOf(hiddenCount)));
                    if (title.length() > 20 && paramConversation.isGroup() && Build.VERSION.SDK_INT >= 28)
                        shortTitle = title.substring(0, 20) + "...";
                }
                // Marks the style as a group conversation and sets its title for groups, and for
                // every conversation below API 28.
                if (paramConversation.isGroup() || Build.VERSION.SDK_INT < 28) {
                    messagingStyle.setGroupConversation(true);
                    messagingStyle.setConversationTitle(shortTitle == null ? title : shortTitle);
                }
                builder.setPriority(1);
                if (bool) {
                    builder.setSound(NotificationsController.this.defaultSoundUri);
                    builder.setDefaults(6);
                } else {
                    builder.setDefaults(7);
                }
                // Inline reply uses RemoteInput key "key_text_reply"; the intent from
                // InlineNotificationService carries the conversation id, notification id, title
                // and first message text.
                if (canReply) {
                    String hint = NotificationsController.this.app.getApplicationContext().getString(R.string.messenger_write_messaage_hint);
                    RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("key_text_reply");
                    remoteInputBuilder.setLabel(hint);
                    RemoteInput remoteInput = remoteInputBuilder.build();
                    PendingIntent replyIntent = InlineNotificationService.createPendingIntent(NotificationsController.this.app, conversationId, i, title, paramList.get(0).getText());
                    NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(0, NotificationsController.this.app.getApplicationContext().getString(R.string.action_reply), replyIntent);
                    actionBuilder.addRemoteInput(remoteInput);
                    builder.addAction(actionBuilder.build());
                }
                // Called last so the builder has priority, sound, sub text and reply action before
                // the task gets this signal.
                completionBlock.onSecondArrived();
            }
        });
    }

    /**
     * Cancels an untagged notification such as the streak notice; notifications posted with a tag
     * in presentNotification need cancelTaggedNotification with the same tag.
     */
    public void cancelNotification(int paramInt) {
        ((NotificationManager) this.app.getSystemService("notification")).cancel(paramInt);
    }

    public void attach(Context paramContext) {
        // Gives the popup the context to build views in; in legacy mode this also removes the
        // current popup.
        if (this.popupView != null)
            this.popupView.setContext(paramContext);
    }

    public void cancelTaggedNotification(String paramString, int paramInt) {
        ((NotificationManager) this.app.getSystemService("notification")).cancel(paramString, paramInt);
    }

    public void setLastFetchedId(Integer paramInteger) {
        // Lets a caller set where loadNotifications will continue; null makes it send no fromId.
        this.lastFetchedId = paramInteger;
    }

    public void setBadgeListener(BadgeListener paramBadgeListener) {
        // Only one listener is kept; setting another replaces it, and null turns notification off.
        this.badgeListener = paramBadgeListener;
    }

    public void refreshUnseenCount() {
        // On success the server's unseen count is passed with a new BadgeCountCallback to the
        // messenger manager's unread-count load; a failed request leaves the badge as it was.
        this.webService.request(GetNotificationsResult.class, "Profile/GetUnseenNotificationCount", null, param1GetNotificationsResult -> {
            if (param1GetNotificationsResult.isSuccessful()) {
                int count = param1GetNotificationsResult.getCount();
                this.app.getMessengerManager().loadUnreadCount(new BadgeCountCallback(this, count));
            }
        });
    }

    public void createChannels(Context paramContext) {
        // Creates the five type channels through createChannel, then in_app_notification with its
        // own importance, defaultSoundUri and vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = paramContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(createChannel("general_notification", paramContext.getString(R.string.notification_channel_general)));
            notificationManager.createNotificationChannel(createChannel("qa_notification", paramContext.getString(R.string.notification_channel_qa)));
            notificationManager.createNotificationChannel(createChannel("playground_notification", paramContext.getString(R.string.notification_channel_playground)));
            notificationManager.createNotificationChannel(createChannel("challenge_notification", paramContext.getString(R.string.notification_channel_challenges)));
            notificationManager.createNotificationChannel(createChannel("comment_notification", paramContext.getString(R.string.notification_channel_comments)));
            NotificationChannel notificationChannel = new NotificationChannel("in_app_notification", paramContext.getString(R.string.notification_channel_app), 4);
            notificationChannel.setSound(this.defaultSoundUri, (new AudioAttributes.Builder()).setContentType(2).setUsage(5).build());
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void markRead() {
        // Counts one message read off both the stored messenger count and the badge, and only when
        // both are above zero. Example: stored 3 and badge 5 become 2 and 4.
        int i = this.app.getPreferences().getInt("messenger_badge_key", 0);
        if (i > 0 && this.badgeCount > 0) {
            this.app.getPreferences().setInt("messenger_badge_key", i - 1);
            updateBadge(this.badgeCount - 1);
        }
    }

    public void showPushNotification(Map<String, String> paramMap) {
        String referenceId = paramMap.get("referenceId");
        // The popup queue is used only with a resumed activity, a referenceId and an id that
        // parses above zero; while resumed, a FeedHighlights push is dropped without any
        // notification. Example: referenceId "0" or "abc" ends in a system notification.
        if (this.app.getCurrentActivity() != null && this.app.getCurrentActivity().isResumed() && referenceId != null)
            try {
                String action = paramMap.get("action");
                if (action != null && action.equals("FeedHighlights"))
                    return;
                int popupId = Integer.parseInt(referenceId);
                if (popupId > 0) {
                    queuePopup(popupId, paramMap);
                    return;
                }
            } catch (Exception exception) {}
        presentNotification(paramMap, null);
    }

    public void pause() {
        // Lowers the hold count; 100 ms later the popup is removed if no resume has raised it
        // again.
        if (this.popupView != null)
            this.popupView.releaseHold();
    }

    public void resume() {
        // Raises the hold count; show does nothing while it is zero, so popups appear only between
        // resume and pause.
        if (this.popupView != null)
            this.popupView.hold();
    }

    public int getBadgeCount() {
        return this.badgeCount;
    }

    public List<NotificationItem> getVisibleItems() {
        // Returns the field itself, so changes made by the caller also change this controller's
        // list.
        return this.visibleItems;
    }

    public void handleData(Map<String, String> paramMap) {
        // The messenger manager sees the payload first; only when it returns false is it handled
        // as a general push.
        if (!App.getInstance().getMessengerManager().handlePushMessage(paramMap))
            showPushNotification(paramMap);
    }

    private String getChannelForType(int paramInt) {
        // Types 113, 114, 119 and 309, plus the cases that break out of the switch (203, 204, 206,
        // 209, 303, 304, 305), fall through to comment_notification; 402, 411 and 412 go to
        // challenges, and any type not listed gets general_notification. Example: 204 breaks and
        // returns comment_notification.
        if (paramInt != 113 && paramInt != 114 && paramInt != 119 && paramInt != 309) {
            if (paramInt == 402 || paramInt == 411 || paramInt == 412)
                return "challenge_notification";
            switch (paramInt) {
                case 201:
                case 202:
                case 205:
                case 207:
                case 208:
                    return "qa_notification";
                case 203:
                case 204:
                case 206:
                case 209:
                    break;
                case 301:
                case 302:
                    return "playground_notification";
                case 303:
                case 304:
                case 305:
                    break;
                default:
                    return "general_notification";
            }
        }
        return "comment_notification";
    }

    /**
     * An activity that implements this and reports true keeps popups from showing; isPopupBlocked
     * asks it on every check.
     */
    public static interface BlockingScreen {
        boolean isBlocking();
    }

    // In-app popup drawn in a window on top of the current screen.
    public class PopupNotificationView implements NotificationsAdapter.NotificationActionListener, View.OnClickListener, View.OnTouchListener {
        /**
         * Context set through attach; show casts it to Activity for the navigator and uses it, or
         * its application context, for the window manager.
         */
        private Context context;

        /**
         * The popup on screen, or null when none; finishDismissRunnable sets it back to null.
         */
        private View view;

        /**
         * Count of outstanding hold calls, never below zero; show requires it to be non-zero.
         */
        private int holdCount;

        private NotificationItem currentItem;

        /**
         * Navigator made again for each shown item with the current activity; clicks on the popup
         * go through it.
         */
        private NotificationNavigator tracker;

        /**
         * Set when a dismiss animation starts so touches and a second dismiss are ignored; show
         * clears it for the next popup.
         */
        private boolean isDismissing;

        private GestureDetector gestureDetector;

        /**
         * Run 100 ms after releaseHold; if no hold came in since, the popup is removed without
         * animation.
         */
        private Runnable releaseHoldRunnable = new Runnable() {
            public void run() {
                if (PopupNotificationView.this.holdCount == 0)
                    PopupNotificationView.this.animateOut(false);
            }
        };

        /**
         * Posted 7.5 seconds after show; animateOut cancels it on any other dismiss.
         */
        private Runnable autoDismissRunnable = new Runnable() {
            public void run() {
                PopupNotificationView.this.animateOut(true);
            }
        };

        /**
         * Final removal: hides the view, removes it from the window manager of the same context it
         * was added with, clears it, releases routing slot 5 and calls refreshPopups so the next
         * queued push can show.
         */
        private Runnable finishDismissRunnable = new Runnable() {
            public synchronized void run() {
                if (PopupNotificationView.this.view != null) {
                    PopupNotificationView.this.view.setVisibility(8);
                    if (PopupNotificationView.this.view.getParent() != null)
                        ((WindowManager) (PopupNotificationView.this.legacyWindow ? PopupNotificationView.this.context : PopupNotificationView.this.context.getApplicationContext())
                                .getSystemService("window")).removeViewImmediate(PopupNotificationView.this.view);
                    PopupNotificationView.this.view = null;
                    App.getInstance().getRoutingManager().release(5);
                    NotificationsController.this.refreshPopups();
                }
            }
        };

        /**
         * Dragging moves the popup sideways and fades it by the fraction of its width moved; a tap
         * opens the item. Example: width 400 dragged by 100 gives alpha 0.75.
         */
        private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            private float offsetX;

            private int viewWidth;

            @Override
            public boolean onDown(MotionEvent param1MotionEvent) {
                this.offsetX = 0.0F;
                this.viewWidth = PopupNotificationView.this.view.getWidth();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent param1MotionEvent1, MotionEvent param1MotionEvent2, float param1Float1, float param1Float2) {
                return super.onFling(param1MotionEvent1, param1MotionEvent2, param1Float1, param1Float2);
            }

            @Override
            public boolean onScroll(MotionEvent param1MotionEvent1, MotionEvent param1MotionEvent2, float param1Float1, float param1Float2) {
                // The scroll distance is the previous position minus the current one, so
                // subtracting it follows the finger.
                this.offsetX -= param1Float1;
                PopupNotificationView.this.view.setTranslationX(this.offsetX);
                PopupNotificationView.this.view.setAlpha(1.0F - Math.abs(this.offsetX / this.viewWidth));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent param1MotionEvent) {
                PopupNotificationView.this.onNotificationClicked(PopupNotificationView.this.currentItem);
                return true;
            }
        };

        /**
         * True below API 21 from the start, and set to true by show when adding through the
         * application context fails; it picks both the window type and which context's window
         * manager is used.
         */
        private boolean legacyWindow = Build.VERSION.SDK_INT < 21;

        /**
         * The same parameters serve both attempts in show; only the window type depends on
         * legacyWindow.
         */
        private WindowManager.LayoutParams createWindowParams() {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(this.legacyWindow ? 1003 : 2005);
            layoutParams.gravity = 48;
            layoutParams.flags |= 0x400;
            layoutParams.flags |= 0x20;
            layoutParams.flags |= 0x8;
            layoutParams.width = -1;
            layoutParams.height = -2;
            layoutParams.format = -3;
            return layoutParams;
        }

        private View createItemView(Context param1Context) {
            // Type 11 items get the streak layout; every other type gets the adapter's row view
            // with dismiss and open buttons.
            if (this.currentItem.getType() == 11)
                return createXpView(param1Context, (NotificationItem.XpNotification) this.currentItem);
            NotificationsAdapter notificationsAdapter = new NotificationsAdapter();
            notificationsAdapter.setListener(this);
            NotificationsAdapter.NotificationItemViewHolder notificationItemViewHolder = notificationsAdapter.newItemViewHolder(param1Context);
            notificationItemViewHolder.bind(this.currentItem);
            View itemView = notificationItemViewHolder.itemView;
            itemView.findViewById(R.id.dismiss_button).setOnClickListener(this);
            Button button = (Button) itemView.findViewById(R.id.open_button);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.action_open);
            int i = this.currentItem.getType();
            if (i == 2) {
                button.setText(R.string.action_show);
            } else if (i == 4 || i == 5) {
                button.setText(R.string.action_open_profile);
            } else if (i != 119 && i != 202 && i != 309 && i != 113 && i != 114 && i != 401 && i != 402) {
                switch (i) {
                    case 204:
                    case 205:
                    case 206:
                    case 207:
                    case 208:
                    case 209:
                    case 302:
                    case 303:
                    case 304:
                    case 305:
                        break;
                    default:
                        button.setVisibility(8);
                        break;
                }
            }
            return itemView;
        }

        private View createXpView(Context param1Context, NotificationItem.XpNotification param1XpNotification) {
            // Fills the streak layout from the item and wires only the dismiss button, so there is
            // no open action.
            View xpView = LayoutInflater.from(param1Context).inflate(R.layout.dialog_notification_xp, null, false);
            ProgressBar progressBar = (ProgressBar) xpView.findViewById(R.id.streak_progress);
            TextView titleView = (TextView) xpView.findViewById(R.id.notification_text);
            TextView messageView = (TextView) xpView.findViewById(R.id.notification_description);
            TextView streakView = (TextView) xpView.findViewById(R.id.streak_progress_text);
            xpView.findViewById(R.id.dismiss_button).setOnClickListener(this);
            ThemeUtils.tintProgressBarWith(progressBar, R.attr.colorAccentAlternative, R.attr.colorAccentDark);
            progressBar.setProgress(param1XpNotification.getStreak());
            progressBar.setMax(param1XpNotification.getStreakMax());
            titleView.setText(param1XpNotification.getTitle());
            messageView.setText(param1XpNotification.getMessage());
            streakView.setText(param1XpNotification.getStreak() + "/" + param1XpNotification.getStreakMax());
            return xpView;
        }

        private void animateOut(boolean param1Boolean) {
            // Both modes cancel the pending auto dismiss first.
            NotificationsController.this.mainHandler.removeCallbacks(this.autoDismissRunnable);
            if (param1Boolean) {
                // Animated mode runs only once per popup: it slides down, fades over 300 ms and
                // then runs the final removal.
                if (this.isDismissing)
                    return;
                this.isDismissing = true;
                ViewPropertyAnimatorCompat animator = ViewCompat.animate(this.view);
                animator.translationY(this.view.getContext().getResources().getDimension(R.dimen.notification_popup_initial_shift));
                animator.alpha(0.0F);
                animator.setDuration(300L);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.withEndAction(this.finishDismissRunnable);
                animator.start();
            } else {
                this.finishDismissRunnable.run();
            }
        }

        /**
         * Returns true when nothing is on screen or the view has lost its parent, in which case it
         * is removed first; false means a popup is still attached.
         */
        private boolean removeIfDetached() {
            View currentView = this.view;
            if (currentView == null)
                return true;
            if (currentView.getParent() == null) {
                Log.i("NOTIFICATION", "Removing ghost notification");
                animateOut(false);
                return true;
            }
            return false;
        }

        @Override
        public void onNotificationClicked(NotificationItem param1NotificationItem) {
            // The popup starts closing before navigation begins.
            animateOut(true);
            this.tracker.openNotification(param1NotificationItem);
        }

        public void releaseHold() {
            if (--this.holdCount < 0)
                this.holdCount = 0;
            // The 100 ms delay lets a following hold call, as when one activity pauses and the
            // next resumes, keep the popup; a repeated call restarts the delay.
            NotificationsController.this.mainHandler.removeCallbacks(this.releaseHoldRunnable);
            NotificationsController.this.mainHandler.postDelayed(this.releaseHoldRunnable, 100L);
        }

        public void hold() {
            this.holdCount++;
        }

        @Override
        public void onClick(View clickedView) {
            if (clickedView.getId() == R.id.dismiss_button) {
                animateOut(true);
            } else {
                onNotificationClicked(this.currentItem);
            }
        }

        @Override
        public boolean onTouch(View touchedView, MotionEvent event) {
            synchronized (this) {
                if (this.isDismissing)
                    return false;
                this.gestureDetector.onTouchEvent(event);
                // On the masked action 1 the drag is settled: past 40% of the width either way it
                // slides off and dismisses, otherwise it springs back. Duration grows with the
                // distance: width 400 and offset 200 give 250 ms.
                if (event.getActionMasked() == 1) {
                    float translationX = this.view.getTranslationX();
                    int width = this.view.getWidth();
                    if (translationX >= width * 0.4 || translationX <= -width * 0.4) {
                        // Swiped far enough: slide out and dismiss.
                        NotificationsController.this.mainHandler.removeCallbacks(this.autoDismissRunnable);
                        // Set under the lock so touches arriving during the slide-out are ignored.
                        this.isDismissing = true;
                        ViewPropertyAnimatorCompat animator = ViewCompat.animate(this.view);
                        animator.translationX(translationX > 0.0F ? (float) width : -width);
                        animator.alpha(0.0F);
                        animator.setDuration((long) Math.abs(translationX * 500.0F / width));
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.withEndAction(this.finishDismissRunnable);
                        animator.start();
                    } else if (translationX != 0.0F) {
                        ViewPropertyAnimatorCompat animator = ViewCompat.animate(this.view);
                        animator.translationX(0.0F);
                        animator.alpha(1.0F);
                        animator.setDuration((long) Math.abs(translationX * 500.0F / width));
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.start();
                    }
                }
                // Always consumes the touch, so the view behind the popup does not get it.
                return true;
            }
        }

        public boolean dismissCurrent() {
            // Returns false when nothing is shown or a dismiss is already running, so a second
            // back press is not consumed.
            if (this.view != null && !this.isDismissing) {
                animateOut(true);
                return true;
            }
            return false;
        }

        public void onPause() {
            // Legacy popups sit in the activity's window, so they are removed at once when it
            // pauses.
            if (this.legacyWindow)
                animateOut(false);
        }

        public void setContext(Context param1Context) {
            Log.i("NF", "setContext" + param1Context.toString());
            this.context = param1Context;
            // In legacy mode a popup from the previous context is removed at once.
            if (this.legacyWindow)
                animateOut(false);
        }

        @Override
        public void onAvatarClicked(User param1User, NotificationItem param1NotificationItem) {
            // Closes the popup before opening the profile, like onNotificationClicked.
            animateOut(true);
            this.tracker.openUserProfile(param1User, param1NotificationItem);
        }

        public synchronized void show(NotificationItem param1NotificationItem) {
            // Shows only when no popup is attached and at least one hold is active; if either
            // check fails the call returns without showing anything.
            if (removeIfDetached() && this.holdCount != 0) {
                this.currentItem = param1NotificationItem;
                this.tracker = new NotificationNavigator((Activity) this.context);
                this.tracker.setEventPrefix("notifications_popup");
                this.view = createItemView(this.context);
                // Starts shifted by the popup dimension and slides to zero over 300 ms, the
                // reverse of the animated dismiss.
                this.view.setTranslationY(this.context.getResources().getDimension(R.dimen.notification_popup_initial_shift));
                this.view.animate().translationY(0.0F).setDuration(300L).setInterpolator(new DecelerateInterpolator()).start();
                WindowManager windowManager = (WindowManager) (this.legacyWindow ? this.context : this.context.getApplicationContext())
                        .getSystemService("window");
                try {
                    windowManager.addView(this.view, createWindowParams());
                } catch (Exception exception) {
                    // Fall back to the activity window.
                    this.legacyWindow = true;
                    // After the first failure legacyWindow stays true for later popups; if the
                    // activity's window manager also refuses, the view is dropped and nothing else
                    // happens.
                    WindowManager activityWindowManager = (WindowManager) this.context.getSystemService("window");
                    try {
                        activityWindowManager.addView(this.view, createWindowParams());
                    } catch (Exception exception1) {
                        this.view = null;
                        this.isDismissing = false;
                        return;
                    }
                }
                this.gestureDetector = new GestureDetector(this.context, this.gestureListener);
                // Routing slot 5 is requested and played here and released in
                // finishDismissRunnable.
                App.getInstance().getRoutingManager().request(5);
                App.getInstance().getRoutingManager().play(5);
                // Auto dismiss after 7.5 seconds unless the popup is closed earlier.
                NotificationsController.this.mainHandler.postDelayed(this.autoDismissRunnable, 7500L);
                this.view.setOnTouchListener(this);
                this.isDismissing = false;
            }
        }

        @Override
        public void onLoadMoreClicked() {}
    }

    private static interface BitmapCallback {
        /**
         * Receives the avatar bitmap, or null when no image could be made.
         */
        void onBitmap(Bitmap param1Bitmap);
    }

    public static interface BadgeListener {
        /**
         * Receives the new badge total from updateBadge.
         */
        void onBadgeCountChanged(int param1Int);
    }

    public static interface ResultCallback {
        /**
         * The int has two meanings: the raw item count from loadNotifications and the current
         * badge count from fetchLatestNotifications; a null list means failure or, for the latter,
         * an unchanged page.
         */
        void onLoaded(List<NotificationItem> param1List, int param1Int);
    }
}
