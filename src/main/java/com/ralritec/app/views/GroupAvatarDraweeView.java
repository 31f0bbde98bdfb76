/*
 * Draws a conversation avatar from four Fresco drawee holders created in init: slots 0–2 tile a
 * three-person group and slot 3 shows one full circular avatar with an optional tier badge.
 * setConversation picks the layout and binds each slot's image URI and initials placeholder. draw
 * positions the chosen drawables on every pass. The attach and detach overrides forward to the
 * holders, and verifyDrawable lets their drawables' invalidations redraw this view.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.MultiDraweeHolder;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Participant;

import java.util.ArrayList;
import java.util.List;

public class GroupAvatarDraweeView extends View {

    /**
     * Index order matters: 0–2 are the stacked tiles and 3 is the single avatar.
     */
    private MultiDraweeHolder<GenericDraweeHierarchy> avatarHolders = new MultiDraweeHolder<>();
    /**
     * Holds each slot's placeholder at the same index as its holder, so setPlaceholderName can
     * change initials and color later.
     */
    private ArrayList<AvatarDrawable> avatarPlaceholders = new ArrayList<AvatarDrawable>();
    private boolean stacked;
    /**
     * Read by setConversation; stays at its last value across later calls and defaults to true.
     */
    private boolean showBadge = true;
    private Drawable badgeDrawable = null;

    public GroupAvatarDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GroupAvatarDraweeView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Collects up to two uppercase characters in order, else the first character: "Group
     * Conversation" gives "GC", "abc" gives "a", and an empty name gives "".
     */
    public static String initialsOf(String name) {
        char[] chars = name.toCharArray();
        String initials = "";
        for (char c : chars) {
            if (Character.isUpperCase(c)) { //Filter only the upper case alphabets
                initials += c;
            }
            if (initials.length() == 2) break;
        }
        if (initials.length() == 0 && name.length() > 0) {
            initials += name.charAt(0);
        }
        return initials;
    }

    private void bindImage(@Nullable Uri imageUri, DraweeHolder draweeHolder) {
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(imageUri)
                .setOldController(draweeHolder.getController())
                .build();
        draweeHolder.setController(controller);
        Log.d("GroupAvatarDraweeView", "imageURI for " + this.hashCode() + " is  " + imageUri);
    }

    private void setBadge(String badge) {

        BadgeUtils.Badge badgeInfo = BadgeUtils.parseBadge(badge);

        // A null parse result, a null tier or an unknown tier all clear the badge.
        if (badgeInfo != null && badgeInfo.getTier() != null) {
            switch (badgeInfo.getTier()) {
                case "bronze":
                    this.badgeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.badge_bronze);
                    break;
                case "silver":
                    this.badgeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.badge_silver);
                    break;
                case "gold":
                    this.badgeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.badge_gold);
                    break;
                case "platinum":
                    this.badgeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.badge_platinum);
                    break;
                default:
                    this.badgeDrawable = null;
            }
        } else {
            this.badgeDrawable = null;
        }
    }

    protected void init(Context context, AttributeSet attrs) {
        RoundingParams rounding;
        for (int i = 0; i <= 3; i++) {
            AvatarDrawable placeholder = new AvatarDrawable();
            switch (i) {
                case 0:
                    // Corner radii run top-left, top-right, bottom-right, bottom-left, so slot 0
                    // rounds its left edge to match the left-half tile.
                    rounding = new RoundingParams().setCornersRadii(100, 0, 0, 100);
                    break;
                case 1:
                    rounding = new RoundingParams().setCornersRadii(0, 100, 0, 0);
                    break;
                case 2:
                    rounding = new RoundingParams().setCornersRadii(0, 0, 100, 0);
                    break;
                default:
                    rounding = RoundingParams.asCircle();
                    break;
            }
            GenericDraweeHierarchy topHeirachy =
                    GenericDraweeHierarchyInflater.inflateBuilder(context, attrs)
                            .setPlaceholderImage(placeholder)
                            .setRoundingParams(rounding)
                            .build();
            DraweeHolder holder = DraweeHolder.create(topHeirachy, context);
            // The callback routes the drawable's invalidations to this view; verifyDrawable must
            // accept the same drawables for them to redraw.
            holder.getTopLevelDrawable().setCallback(this);
            avatarHolders.add(holder);
            avatarPlaceholders.add(placeholder);
        }
        Log.d("GroupAvatarDraweeView", "init for " + this.hashCode());
    }

    public void setConversationWithBadge(Conversation conversation, boolean showBadge) {
        this.showBadge = showBadge;
        setConversation(conversation);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are set on every draw, so size changes need no separate handling.
        super.draw(canvas);
        if (stacked) {
            for (int i = 0; i < 3; i++) {
                Drawable drawable = avatarHolders.get(i).getTopLevelDrawable();
                if (i == 0) {
                    drawable.setBounds(0, 0, getWidth() / 2, getHeight());
                } else if (i == 1) {
                    drawable.setBounds(getWidth() / 2, 0, getWidth(), getHeight() / 2);
                } else {
                    drawable.setBounds(getWidth() / 2, getHeight() / 2, getWidth(), getHeight());
                }
                drawable.draw(canvas);
            }
        } else {
            Drawable drawable = avatarHolders.get(3).getTopLevelDrawable();
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);

            int size = Math.min(getWidth(), getHeight());

            if (badgeDrawable != null) {
                // Example with a 100×100 view: size 100 gives bounds (60, 60, 100, 100), a
                // 40-pixel badge in the bottom-right corner.
                badgeDrawable.setBounds((getWidth() - size / 2) + size / 10, getHeight() - size / 2 + size / 10, getWidth(), getHeight());
                badgeDrawable.draw(canvas);
            }
        }
        Log.d("GroupAvatarDraweeView", "draw for " + this.hashCode());
    }

    public void setPlaceholderName(String name, int idx) {
        if (name == null) {
            name = "";
        }
        // idx must be 0–3; the list has exactly four entries.
        Integer color = AvatarDraweeView.colorForName(name);
        String initials = initialsOf(name);
        avatarPlaceholders.get(idx).setInitials(initials);
        avatarPlaceholders.get(idx).setColor(color);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        avatarHolders.onAttach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        avatarHolders.onDetach();
    }

    /**
     * Temporary detach pairs mirror full attach and detach, so the holders release and resume
     * their images the same way.
     */
    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        avatarHolders.onAttach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        avatarHolders.onDetach();
    }

    public void setConversation(Conversation conversation) {
        Log.d("GroupAvatarDraweeView", "setConversation for " + this.hashCode());
        List<Participant> participants = conversation.getActiveParticipants();
        boolean isGroup = conversation.isGroup();

        // Stacked only for a group with more than two active participants; the first three are
        // used.
        stacked = isGroup && participants.size() > 2;

        Participant participant;
        if (stacked) {
            for (int i = 2; i >= 0; i--) {
                participant = participants.get(i);
                setPlaceholderName(participant.getUserName(), i);
                String imageUrl = participant.getAvatarUrl() == null ? null : participant.getAvatarUrl();
                bindImage(imageUrl == null ? null : Uri.parse(imageUrl), avatarHolders.get(i));
            }
        } else {
            // Exactly two participants, or any non-group, shows the first participant other than
            // the current user.
            if (participants.size() == 2 || !conversation.isGroup()) {
                participant = conversation.getParticipantsExcept(
                        App.getInstance().getUserManager().getUserId()).get(0);
            } else if (participants.size() == 1) {
                participant = participants.get(0);
            } else {
                setPlaceholderName("Group Conversation", 3);
                bindImage(null, avatarHolders.get(3));
                return;
            }
            setPlaceholderName(participant.getUserName(), 3);
            String imageUrl = participant.getAvatarUrl() == null ? null : participant.getAvatarUrl();
            bindImage(imageUrl != null ? Uri.parse(imageUrl) : null, avatarHolders.get(3));
            // The badge is only considered for a single shown participant.
            if (showBadge) {
                setBadge(participant.getBadge());
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Only the four holders' top-level drawables are matched here.
        for (int i = 0; i <= 3; i++) {
            if (who == avatarHolders.get(i).getTopLevelDrawable()) {
                return true;
            }
        }
        return super.verifyDrawable(who);
    }
}
