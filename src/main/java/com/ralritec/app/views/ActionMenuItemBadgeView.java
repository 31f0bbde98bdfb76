/*
 * A toolbar action button that shows a menu item's icon and/or title and draws a numeric count
 * badge near its top-right corner. initialize copies the icon, title, id, visibility and enabled
 * state from a MenuItem. setIcon and setTitle both go through updateTextButtonVisibility, which
 * decides whether the title is shown as text or moved to the content description and tooltip.
 * Clicks are sent back to the Menu by item id. setCount stores the count and lays out a separately
 * inflated badge TextView, which onDraw paints onto this view's canvas whenever the count is
 * positive.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.ralritec.R;
import com.ralritec.app.Styles;

public class ActionMenuItemBadgeView extends AppCompatTextView
        implements View.OnClickListener {
    /**
     * Upper bound for an icon edge in dp; the constructor converts it to pixels as mMaxIconSize.
     */
    private static final int MAX_ICON_SIZE = 32;

    private Drawable mIcon;
    private CharSequence mTitle;
    private boolean mAllowTextWithIcon;

    /**
     * Minimum width in pixels, read from the first styled attribute; onMeasure widens narrower
     * measurements up to it unless the width spec is EXACTLY.
     */
    private int mMinWidth;
    /**
     * Last left padding passed through the setPadding override, or -1 until one is set; onMeasure
     * restores it when text is visible, undoing the icon-centring inset.
     */
    private int mSavedPaddingLeft;

    private int mMaxIconSize;
    private MenuItem mItem;
    private Menu mMenu;

    /**
     * Never added to the view hierarchy; prepareView measures and lays it out by hand and onDraw
     * draws it directly.
     */
    private TextView badgeView;
    private int count = 0;
    /**
     * UNSPECIFIED measure spec built once in the constructor, so the badge takes its natural size.
     */
    private int wrapContent;

    private void prepareView()
    {
        badgeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Counts above 99 show as "99+", which keeps the badge width bounded; for example 150
        // renders as 99+.
        if(count > 99)
            badgeView.setText("99+");
        else
            badgeView.setText(Integer.toString(count));
        // Measure and layout are done manually because the badge has no parent to do it; without
        // them its measured size stays zero and onDraw positions it with a zero width.
        badgeView.measure(wrapContent,wrapContent);
        badgeView.layout(0, 0, badgeView.getMeasuredWidth(), badgeView.getMeasuredHeight());
    }

    public ActionMenuItemBadgeView(Context context) {
        this(context, null);
    }
    public ActionMenuItemBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.actionButtonStyle);
    }
    public ActionMenuItemBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Resources res = context.getResources();

        final TypedArray a = context.obtainStyledAttributes(attrs, Styles.ActionMenuItemBadgeView,
                 defStyle, 0);
        // Index 0 of the styleable array; a missing attribute yields 0, which turns off the
        // minimum-width step in onMeasure.
        mMinWidth = a.getDimensionPixelSize(0, 0);
        a.recycle();

        final float density = res.getDisplayMetrics().density;
        // The +0.5f rounds to the nearest pixel: at density 2.0, 32dp becomes 64.5 and then 64px.
        mMaxIconSize = (int) (MAX_ICON_SIZE * density + 0.5f);

        int hp=(int)(8*density+0.5f); //8dp to px
        int vp=(int)(4*density+0.5f); //4dp to px
        this.setPadding(hp, vp, hp, vp);

        // Reset after the setPadding call above, which went through the override and stored hp;
        // with -1, onMeasure restores no left padding until setPadding is called again.
        mSavedPaddingLeft = -1;

        // State saving is off, and onRestoreInstanceState below also ignores whatever state it
        // receives.
        setSaveEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so only this field holds the badge view.
        badgeView = (TextView) inflater.inflate(R.layout.view_toolbar_badge, null, false);

        wrapContent = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        setOnClickListener(this);
    }

    private void updateTextButtonVisibility() {
        // Before initialize supplies a MenuItem there is no item title for the description or
        // tooltip, so the update is skipped.
        if(mItem == null) {
            return;
        }

        // When the text is hidden, the item title becomes the content description and is passed to
        // TooltipCompat instead.
        boolean visible = !TextUtils.isEmpty(mTitle) & (mIcon == null || mAllowTextWithIcon);

        // Visible text and the accessibility label exclude each other: an icon with
        // mAllowTextWithIcon false hides the title and exposes the item title through the content
        // description and tooltip instead.
        setText(visible ? mTitle : null);
        setContentDescription(visible ? null : mItem.getTitle());
        TooltipCompat.setTooltipText(this, !visible ? mItem.getTitle() : null);
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(getText());
    }

    /**
     * Sets mItem before calling setIcon and setTitle because both reach
     * updateTextButtonVisibility, which returns early while mItem is null.
     */
    public void initialize(MenuItem itemData, Menu menu) {

        mMenu = menu;
        mItem = itemData;

        setIcon(mItem.getIcon());
        setTitle(mItem.getTitle());
        setId(mItem.getItemId());

        setVisibility(mItem.isVisible() ? VISIBLE : GONE);
        setEnabled(mItem.isEnabled());

    }

    @Override
    public void onClick(View v) {
        // Without a menu the click does nothing; otherwise the menu performs the action for this
        // item's id with no flags.
        if(mMenu != null)
            mMenu.performIdentifierAction(mItem.getItemId(), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateTextButtonVisibility();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count>0) {
            canvas.save();
            // Moves the origin so the badge's right edge sits at 90% of the width and its top at
            // 10% of the height; on a 100x100 canvas with a 30px-wide badge it is drawn from (60,
            // 10).
            canvas.translate(canvas.getWidth() * 0.9f - badgeView.getMeasuredWidth(), canvas.getHeight() * 0.1f);
            badgeView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final boolean textVisible = hasText();
        // Once text is shown again, this restores the left padding the caller set, replacing the
        // centring inset from an earlier pass.
        if (textVisible && mSavedPaddingLeft >= 0) {
            super.setPadding(mSavedPaddingLeft, getPaddingTop(),
                             getPaddingRight(), getPaddingBottom());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int oldMeasuredWidth = getMeasuredWidth();
        // Under AT_MOST the minimum is capped by the available size: a minimum of 120 with an
        // AT_MOST 80 spec targets 80.
        final int targetWidth = widthMode == MeasureSpec.AT_MOST ? Math.min(widthSize, mMinWidth)
                : mMinWidth;

        if (widthMode != MeasureSpec.EXACTLY && mMinWidth > 0 && oldMeasuredWidth < targetWidth) {
            // Remeasure at exactly the minimum width.
            super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
        }

        if (!textVisible && mIcon != null) {
            // TextView won't center compound drawables in both dimensions without
            // a little coaxing. Since it always expects to display text
            // we will inset the icons to make the TextView reposition
            // them for us.
            final int w = getMeasuredWidth();
            // The bounds come from setIcon, so this is the scaled icon width; a measured width of
            // 100 and an icon width of 48 give a left inset of 26.
            final int dw = mIcon.getBounds().width();
            // Calls super directly so the centring inset doesn't overwrite mSavedPaddingLeft.
            super.setPadding((w - dw) / 2, getPaddingTop(),
                             getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Passes null to the superclass instead of the given state, so nothing saved is restored.
        super.onRestoreInstanceState(null);
    }

    public void setCount(int count) {
        this.count = count;
        // Only positive counts re-lay out the badge; zero or negative counts skip it, and onDraw
        // then draws no badge.
        if (count>0)
            prepareView();
        // Invalidates for every count, so setting zero removes the badge on the next draw.
        invalidate();
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        if(icon != null) {
            // Scale the icon down to the maximum size, keeping its aspect ratio.
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            // Example with a 48px limit: a 64x32 icon scales by 0.75 to 48x24, and the second
            // check then applies only to icons that are still too tall.
            if(width > mMaxIconSize) {
                final float scale = (float) mMaxIconSize / width;
                width = mMaxIconSize;
                height *= scale;
            }
            if(height > mMaxIconSize) {
                final float scale = (float) mMaxIconSize / height;
                height = mMaxIconSize;
                width *= scale;
            }
            // Bounds must be set because setCompoundDrawables uses the drawable's bounds as they
            // are, not its intrinsic size.
            icon.setBounds(0, 0, width, height);
        }
        setCompoundDrawables(icon, null, null, null);

        updateTextButtonVisibility();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Records the left padding for onMeasure to restore; the internal inset in onMeasure calls
        // super.setPadding so it doesn't land here.
        mSavedPaddingLeft = left;
        super.setPadding(left, top, right, bottom);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        updateTextButtonVisibility();
    }
}
