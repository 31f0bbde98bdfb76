package com.ralritec.app.features.content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.views.MentionAutoComlateView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns user-written text (posts, comments, messages, notifications) into styled text. Mention
 * tags [user id="5"]Ann[/user] become the bold name, and web addresses become links. With
 * clickable set, names open the profile and links open the address.
 */
public class TextFormatter {

    public static final Pattern urlPattern = Patterns.WEB_URL;

    private static final Pattern mentionPattern = Pattern.compile("\\[user\\s+id=\"?(\\d+)\"?\\s*\\](.*?)\\[/user\\]", Pattern.DOTALL);

    public static Spannable format(Context context, CharSequence text) {
        return format(context, text, true);
    }

    public static Spannable format(Context context, CharSequence text, boolean clickable) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);

        // Tags are replaced from the end, so the offsets of earlier matches stay valid.
        List<MatchResult> tags = new ArrayList<>();
        Matcher matcher = mentionPattern.matcher(builder.toString());
        while (matcher.find()) {
            tags.add(matcher.toMatchResult());
        }
        for (int i = tags.size() - 1; i >= 0; i--) {
            MatchResult tag = tags.get(i);
            int start = tag.start();
            int userId = parseId(tag.group(1));
            String name = tag.group(2);
            builder.replace(start, tag.end(), name);

            MentionAutoComlateView.MentionSpan mention = new MentionAutoComlateView.MentionSpan(Typeface.BOLD);
            mention.setUserId(userId);
            mention.setUserName(name);
            mention.setSpanLength(name.length());
            builder.setSpan(mention, start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (clickable) {
                builder.setSpan(new ProfileSpan(context, userId), start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (clickable) {
            addUrlSpans(context, builder);
        }
        return builder;
    }

    public static Spannable formatText(Context context, CharSequence text) {
        return format(context, text, true);
    }

    public static Spannable formatText(Context context, CharSequence text, boolean clickable) {
        return format(context, text, clickable);
    }

    public static Spannable formatMessage(Context context, CharSequence text) {
        return format(context, text, true);
    }

    public static Spannable formatMessageText(Context context, CharSequence text, boolean clickable) {
        return format(context, text, clickable);
    }

    /**
     * Only adds links. No character is removed or inserted, so offsets into the given text stay
     * valid in the result.
     */
    public static Spannable formatContent(Context context, CharSequence text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        addUrlSpans(context, spannable);
        return spannable;
    }

    /**
     * True when the text holds a mention tag or a web address, which format would style.
     */
    public static boolean hasFormatting(String text) {
        if (text == null) {
            return false;
        }
        return mentionPattern.matcher(text).find() || urlPattern.matcher(text).find();
    }

    private static void addUrlSpans(Context context, Spannable spannable) {
        Matcher matcher = urlPattern.matcher(spannable);
        while (matcher.find()) {
            // Text already linked, such as a mention, keeps its own span.
            if (spannable.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length > 0) {
                continue;
            }
            spannable.setSpan(new UrlSpan(context, matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static int parseId(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Opens its address through the app's deep link router, which keeps the app's own links
     * in-app and hands the rest to a browser. An address without a scheme gets https.
     */
    public static class UrlSpan extends URLSpan {

        private final Context context;

        public UrlSpan(Context context, String url) {
            super(url);
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            open(widget.getContext(), context, withScheme(getURL()));
        }

        private static String withScheme(String url) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null && !url.startsWith("/")) {
                return "https://" + url;
            }
            return url;
        }
    }

    /**
     * Opens the mentioned user's profile.
     */
    private static class ProfileSpan extends ClickableSpan {

        private final Context context;
        private final int userId;

        ProfileSpan(Context context, int userId) {
            this.context = context;
            this.userId = userId;
        }

        @Override
        public void onClick(View widget) {
            open(widget.getContext(), context, "/profile/" + userId);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The name keeps the text colour and gets no underline; the mention span makes it bold.
        }
    }

    private static void open(Context viewContext, Context fallback, String url) {
        BaseActivity activity = findActivity(viewContext);
        if (activity == null) {
            activity = findActivity(fallback);
        }
        if (activity != null) {
            new DeepLinkRouter(activity).open(url);
            return;
        }

        Context context = viewContext != null ? viewContext : fallback;
        if (context == null || url.startsWith("/")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // Nothing on the device can show the address.
        }
    }

    private static BaseActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
