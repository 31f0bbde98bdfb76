/*
 * A circular avatar view that hosts a Fresco DraweeHolder itself rather than extending a drawee
 * view. Its placeholder shows initials on a colour picked at random from a fixed palette. That
 * colour is cached per name in a static map, so a name keeps its colour until clearColorCache. A
 * tier badge drawable is painted over the bottom-right corner. The lifecycle overrides forward
 * attach and detach to the holder, and the drawable callback together with verifyDrawable lets the
 * holder's drawable invalidate this view.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeHolder;
import com.ralritec.R;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.core.models.IUserItem;
import com.ralritec.core.models.User;

import java.util.HashMap;
import java.util.Random;

public class AvatarDraweeView extends View {
    /**
     * Candidate placeholder colours; colorForName picks among those not listed in excludedColors.
     */
    private final static int[] palette = new int[]{ -2937041, -4056997, -8708190, -11457112, -13615201, -15108398, -16611119, -16738393, -16746133, -13070788, -9920712, -5262293, -278483, -24576, -689152, -1684967, -10665929, -12232092 };
    /**
     * Static and shared by all instances; entries live until clearColorCache.
     */
    private static HashMap<String, Integer> nameColorCache = new HashMap<>();
    private static Random random = new Random();

    /**
     * Empty by default, so no palette entry is excluded until setExcludedColors is called.
     */
    private static int[] excludedColors = new int[0];

    DraweeHolder holder;
    private boolean useBorderlessBadge;
    private boolean hideStatusIfMod;
    /**
     * init passes this same instance to the hierarchy as its placeholder image, so setName and
     * reset change the initials and colour it draws.
     */
    private AvatarDrawable placeholder = new AvatarDrawable();
    private Drawable badgeDrawable = null;

    public AvatarDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public static String initials(String username) {
        String initials = "";

        // Collects up to two uppercase letters in order: "JohnSmith" gives "JS", and "ABC" gives
        // "AB".
        for(char c : username.toCharArray()) {
            if(Character.isUpperCase(c)) {
                initials += c;
            }

            if(initials.length() == 2) {
                break;
            }
        }

        // With no uppercase letters the first character is used, so "alice" gives "a"; an empty
        // name gives an empty string.
        if(initials.length() == 0 && username.length() > 0) {
            initials += username.charAt(0);
        }

        return initials;
    }

    public static Integer colorForName(String name) {
        Integer c = nameColorCache.get(name);

        if(c == null) {
            // Picks are random, so colours can differ between runs; the cache keeps each name's
            // colour stable within a run.
            do {
                // Choose random color from palette
                c = palette[random.nextInt(palette.length)];
            } while(isExcludedColor(c));

            nameColorCache.put(name, c);
        }

        return c;
    }

    private static boolean isExcludedColor(int c) {
        for(int color : excludedColors) {
            if(color == c) {
                return true;
            }
        }

        return false;
    }

    public static void clearColorCache() {
        nameColorCache.clear();
    }

    public static void setExcludedColors(int... excludedColors) {
        // Stores the given array as is; names already cached keep their colours until
        // clearColorCache.
        AvatarDraweeView.excludedColors = excludedColors;
    }

    public void reset() {
        this.badgeDrawable = null;
        placeholder.setInitials("");
        // Falls back to a fixed colour with no initials; the holder's controller and any loaded
        // image are left untouched.
        placeholder.setColor(0xFF777777);
    }

    protected void init(Context context, AttributeSet attrs) {
        // inflateBuilder reads drawee XML attributes first, then the placeholder and circle
        // rounding set here override them.
        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyInflater
                .inflateBuilder(context, attrs)
                .setPlaceholderImage(placeholder)
                .setRoundingParams(RoundingParams.asCircle())
        .build();

        holder = DraweeHolder.create(hierarchy, context);
        // The callback lets the holder's drawable request redraws of this view, and verifyDrawable
        // accepts it.
        holder.getTopLevelDrawable().setCallback(this);
    }

    @Override
    public void draw(Canvas canvas) {
        // The holder's drawable is drawn after super.draw, with its bounds reset to the full view
        // on every draw so it follows size changes.
        super.draw(canvas);

        Drawable drawable = holder.getTopLevelDrawable();
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);

        int shortest = Math.min(getWidth(), getHeight());

        if(badgeDrawable != null) {
            // The badge sits in the bottom-right corner: a 100x100 view gives bounds (60, 60, 100,
            // 100), and a 200x100 view gives (160, 60, 200, 100).
            badgeDrawable.setBounds(getWidth()-shortest/2+shortest/10, getHeight()-shortest/2+shortest/10, getWidth(), getHeight());
            badgeDrawable.draw(canvas);
        }
    }

    public void setImageUriInternal(Uri uri, Object context) {
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setCallerContext(context)
                .setUri(uri)
                .setOldController(holder.getController())
        ;

        holder.setController(builder.build());
    }

    public DraweeController getController() {
        return holder.getController();
    }

    public void loadImage(String imagePath, Object context) {
        // A null path passes a null Uri on instead of being parsed.
        setImageUriInternal(imagePath == null ? null : Uri.parse(imagePath), context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The holder must see window attachment so Fresco can run the image load while the view is
        // on screen.
        holder.onAttach();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching the holder lets Fresco release the image while the view is off the window.
        holder.onDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // The end of a temporary detach counts as a full attach for the holder.
        holder.onAttach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // The start of a temporary detach counts as a full detach for the holder.
        holder.onDetach();
    }

    public void setBadge(String badgeString) {
        BadgeUtils.Badge badge = BadgeUtils.parseBadge(badgeString);

        // No badge when parsing yields null, the tier is missing, or hasBadge is true while
        // hideStatusIfMod is set.
        if(badge == null || badge.getTier() == null || (badge.hasBadge() && hideStatusIfMod)) {
            badgeDrawable = null;
            return;
        }


        // Tier strings match case-sensitively and any other value clears the badge;
        // useBorderlessBadge selects the _profile drawable variant.
        switch(badge.getTier()) {
            case "bronze":
                badgeDrawable = ContextCompat.getDrawable(getContext(), useBorderlessBadge ? R.drawable.badge_bronze_profile : R.drawable.badge_bronze);
                break;
            case "silver":
                badgeDrawable = ContextCompat.getDrawable(getContext(), useBorderlessBadge ? R.drawable.badge_silver_profile : R.drawable.badge_silver);
                break;
            case "gold":
                badgeDrawable = ContextCompat.getDrawable(getContext(), useBorderlessBadge ? R.drawable.badge_gold_profile : R.drawable.badge_gold);
                break;
            case "platinum":
                badgeDrawable = ContextCompat.getDrawable(getContext(), useBorderlessBadge ? R.drawable.badge_platinum_profile : R.drawable.badge_platinum);
                break;
            default:
                badgeDrawable = null;
        }
    }

    public void setController(DraweeController controller) {
        holder.setController(controller);
    }

    public void setHideStatusIfMod(boolean hideStatusIfMod) {
        this.hideStatusIfMod = hideStatusIfMod;
    }

    public void setImageURI(Uri uri) {
        this.setImageUriInternal(uri, null);
    }

    public void setName(String name) {
        // Null becomes an empty name, which still gets a cached colour and empty initials.
        if(name == null) {
            name = "";
        }

        Integer color = colorForName(name);
        String initials = initials(name);

        placeholder.setInitials(initials);
        placeholder.setColor(color);
    }

    public void setUseBorderlessBadge(boolean useBorderlessBadge) {
        this.useBorderlessBadge = useBorderlessBadge;
    }

    public void setUser(IUserItem user) {
        // A null user resets the placeholder and badge rather than keeping the previous user's.
        if(user == null) {
            reset();
            return;
        }

        this.setName(user.getUserName());
        this.setBadge(user.getBadge());
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidation requests from the holder's drawable would be ignored by View.
        if(who == holder.getTopLevelDrawable()) {
            return true;
        }

        return super.verifyDrawable(who);
    }

    public void setImageURI(String uri) {
        this.loadImage(uri, null);
    }

    public void setUser(User user) {
        if(user == null) {
            reset();
            return;
        }

        // This overload reads getName, while the IUserItem overload reads getUserName.
        this.setName(user.getName());
        this.setBadge(user.getBadge());
    }
}
