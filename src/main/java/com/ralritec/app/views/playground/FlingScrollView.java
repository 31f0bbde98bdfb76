/*
 * Turns an editable text view into a vertically scrolling surface that handles its own drags,
 * flings and edge glows while acting as a nested-scrolling child. onTouchEvent first lets the text
 * view handle each event, then follows the finger, moves the content through clampOverScroll and
 * offers leftover distance to a nested parent through childHelper; on release it starts an
 * OverScroller fling or springs back into range. computeScroll steps that fling each frame, and
 * draw paints the EdgeEffect glows and notices when scrolling stops. The scroll range comes from
 * contentRect, which invalidate refreshes from the text layout.
 */
package com.ralritec.app.views.playground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.EdgeEffectCompat;

import androidx.core.view.NestedScrollingChild2;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class FlingScrollView extends AppCompatEditText implements NestedScrollingChild2 {

    private int minFlingVelocity;
    private int touchSlop;
    private int lastMotionY;
    private int maxFlingVelocity;
    /**
     * Sign, 1 or -1, of the last velocity read from the tracker in getVelocityY; it gives a
     * direction to the scroller's unsigned fling speed.
     */
    private int flingDirection = 1;
    /**
     * Total window shift caused by nested parents during this gesture; reset on ACTION_DOWN and
     * added to the event copy fed to the velocity tracker, so tracked positions don't jump when
     * the view itself moves.
     */
    private int nestedYOffset;
    /**
     * Pointer id of the finger being followed, or -1 between gestures.
     */
    private int activePointerId = -1;
    private int overflingDistance;
    /**
     * Wall-clock time of the last ACTION_DOWN, compared on ACTION_UP to spot a quick tap.
     */
    private long lastDownTime;
    /**
     * Scrolling state as of the previous draw, so onScrollEnd fires once on the change from
     * scrolling to idle.
     */
    private boolean wasScrolling;
    /**
     * Size of the text layout, refreshed in invalidate; its bottom sets the scroll range.
     */
    private Rect contentRect = new Rect();
    /**
     * True while a finger drag moves the content, including a running fling caught by a new touch.
     */
    private boolean beingDragged = false;

    /**
     * Reused output arrays for nested pre-scroll and scroll calls: scrollOffset receives the
     * view's window shift and consumed the distance a parent took; index 1 holds the vertical
     * value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] consumed = new int[2];

    /**
     * Glows for pulling past the top and bottom; both exist only while the over-scroll mode is not
     * OVER_SCROLL_NEVER, so a check on topEdge alone stands for both.
     */
    private android.widget.EdgeEffect topEdge;
    private android.widget.EdgeEffect bottomEdge;
    /**
     * Does the nested-scrolling bookkeeping; the NestedScrollingChild methods of this class
     * forward to it.
     */
    NestedScrollingChildHelper childHelper;
    /**
     * Runs both flings and spring-backs; computeScroll reads its position each frame.
     */
    private OverScroller scroller;
    private VelocityTracker velocityTracker;


    public FlingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScroller(context);
    }

    /**
     * Ends a gesture: clears the drag flag, returns the velocity tracker to its pool, ends the
     * touch-type nested scroll and lets any pulled glow fade.
     */
    private void endDrag() {
        beingDragged = false;

        recycleVelocityTracker();
        stopNestedScroll(0);

        if (topEdge != null) {
            topEdge.onRelease();
            bottomEdge.onRelease();
        }
    }

    /**
     * Asks the input method to show the soft keyboard for this view, only when enabled; because
     * focus no longer raises it on API 21 and later, a quick tap on ACTION_UP calls this instead.
     * Returns true either way.
     */
    public boolean showKeyboard() {
        if (isEnabled()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }

        return true;
    }

    /**
     * Velocity is in scroll direction, so positive moves toward the end. canFling is false when
     * already at the top and flinging up, or at the end and flinging down. For example, scrollY 0
     * with velocity -300 starts no fling. Nothing further happens when ViewCompat.dispatchNestedPreFling returns true.
     */
    private void dispatchFlingVelocity(int velocity) {
        final int oldY = getScrollY();
        final boolean canFling = (oldY > 0 || velocity > 0) && (oldY < getScrollRange() || velocity < 0);
        if (!ViewCompat.dispatchNestedPreFling(this, 0f, velocity)) {
            ViewCompat.dispatchNestedFling(this, 0f, velocity, canFling);
            if (canFling) {
                startFling(velocity);
            }
        }
    }

    @Override
    public void stopNestedScroll(int type) {
        childHelper.stopNestedScroll(type);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
    }

    /**
     *
     * @return The largest vertical scroll offset the content allows.
     */
    private int getScrollRange() {
        int scrollRange;

        // Example: height 500 with padding 20 top and 30 bottom leaves 450 visible; a layout 1200
        // tall gives a range of 750, and a layout shorter than 450 gives 0.
        int contentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        scrollRange = Math.max(0, contentRect.bottom - contentHeight);

        return scrollRange;
    }

    private void initScroller(Context context) {
        scroller = new OverScroller(context);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        configuration.getScaledOverscrollDistance();
        overflingDistance = configuration.getScaledOverflingDistance();
        childHelper = new NestedScrollingChildHelper(this);

        // Keeps focus from raising the soft keyboard by itself; showKeyboard does it on a tap.
        if (Build.VERSION.SDK_INT >= 21) {
            setShowSoftInputOnFocus(false);
        }
    }

    /**
     * Created lazily; the tracker lives from the first touch event until endDrag recycles it.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Reports the current tracked velocity to onFlingVelocity. Units of 1000 give pixels per
     * second, capped at maxFlingVelocity, and the sign is flipped so a finger moving up, which
     * scrolls toward the end, counts as positive.
     */
    private void flingFromVelocity() {
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        final int initialY = getScrollY();
        final float initialVelocity = -velocityTracker.getYVelocity();

        onFlingVelocity(initialY, initialVelocity);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; while the scroller is still moving it carries the content to the
        // scroller's next position.
        if (scroller.computeScrollOffset()) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            final int currX = scroller.getCurrX();
            final int currY = scroller.getCurrY();

            if (scrollX != currX || scrollY != currY) {
                final int maxY = getScrollRange();
                final int mode = getOverScrollMode();
                final boolean canOverScroll = mode == OVER_SCROLL_ALWAYS ||
                        (mode == OVER_SCROLL_IF_CONTENT_SCROLLS && maxY > 0);

                // Lets a fling pass the bounds by up to overflingDistance; scrollTo below then
                // sets the position to the scroller's value whatever this call did.
                overScrollBy(currX - scrollX, currY - scrollY, scrollX, scrollY,
                        0, maxY, 0, overflingDistance, false);
                onScrollChanged(getScrollX(), getScrollY(), scrollX, scrollY);

                if (canOverScroll) {
                    // A glow absorbs the fling speed only on the frame the scroller crosses a
                    // bound from inside: scrollY 10 with currY -5 fires the top glow, while later
                    // frames that start below 0 do not.
                    if (currY < 0 && scrollY >= 0) {
                        topEdge.onAbsorb((int)scroller.getCurrVelocity());
                    }
                    else if (currY > maxY && scrollY <= maxY) {
                        bottomEdge.onAbsorb((int)scroller.getCurrVelocity());
                    }
                }
            }

            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            if (!awakenScrollBars()) {
                // Keep on drawing until the animation has finished.
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * After the normal drawing, paints any glow that is still animating and fires onScrollEnd once
     * scrolling stops.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (topEdge != null) {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            final int scrollY = getScrollY();
            if (!topEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // Places the top glow at the content top, or at the visible top while
                // over-scrolled above it (scrollY below 0).
                canvas.translate(0f, Math.min(0, scrollY));

                topEdge.setSize(viewWidth, viewHeight);
                if (topEdge.draw(canvas)) {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!bottomEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // Moves the origin to the bottom of the visible area at or past the end of the
                // range; rotating 180 degrees about (width, 0) then flips the glow to point upward
                // and maps x back onto 0..width.
                canvas.translate(-getWidth(), Math.max(getScrollRange(), scrollY) + viewHeight);
                canvas.rotate(180, viewWidth, 0);
                bottomEdge.setSize(viewWidth, viewHeight);
                if (bottomEdge.draw(canvas)) {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
                canvas.restoreToCount(restoreCount);
            }
        }


        // isScrollingInProgress covers both a drag and a running scroller, so the end is reported
        // only when both have stopped; frames keep coming during a fling because computeScroll
        // posts them.
        boolean isScrolling = isScrollingInProgress();
        if (wasScrolling && !isScrollingInProgress()) {
            // scrolling has finished
            onScrollEnd();
        }
        wasScrolling = isScrolling;
    }

    public boolean hasNestedScrollingParent(int type) {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        final Layout layout = getLayout();

        if (layout != null) {
            contentRect.set(0, 0, layout.getWidth(), layout.getHeight());
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    /**
     * Whether the user is currently scrolling, or the scrolling animation has not yet finished.
     *
     * @return True if scrolling is currently underway, false otherwise.
     */
    protected boolean isScrollingInProgress() {
        return this.beingDragged || !scroller.isFinished();
    }

    /**
     * Empty hook, called from draw once when dragging and flinging have both stopped.
     */
    protected void onScrollEnd() {
    }

    /**
     * Signed vertical speed in pixels per second, positive toward the end. During a fling the
     * scroller's speed has no sign, so the direction last recorded from the tracker is applied;
     * otherwise the tracker is read and its sign stored. Returns 0 with no fling and no tracker.
     */
    protected float getVelocityY() {
        if(!scroller.isFinished()) {
            return flingDirection * scroller.getCurrVelocity();
        }
        else if (velocityTracker != null){
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float velocity = -velocityTracker.getYVelocity();
            flingDirection = velocity < 0 ? -1 : 1;
            return velocity;
        }

        return 0;
    }

    /**
     * Computes the new scroll position for a move, clamps each axis to its range widened by the
     * allowed over-scroll margin, hands the result to onOverScrolled and returns whether either
     * axis hit a limit.
     */
    boolean clampOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                             int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        final int overScrollMode = getOverScrollMode();
        final int vRange = this.computeHorizontalScrollRange();
        final int vOffset = this.computeHorizontalScrollExtent();
        final boolean canScrollHorizontal = vRange > vOffset;
        final boolean canScrollVertical = computeVerticalScrollRange() > computeVerticalScrollExtent();

        // Over-scroll is allowed in OVER_SCROLL_ALWAYS, or in OVER_SCROLL_IF_CONTENT_SCROLLS when
        // the scroll range exceeds the extent; otherwise the margin becomes 0.
        final boolean overScrollHorizontal = overScrollMode == OVER_SCROLL_ALWAYS || (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollHorizontal);
        final boolean overScrollVertical = overScrollMode == OVER_SCROLL_ALWAYS || (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollVertical);

        int newScrollX = scrollX + deltaX;
        if (!overScrollHorizontal) {
            maxOverScrollX = 0;
        }

        int newScrollY = scrollY + deltaY;
        if (!overScrollVertical) {
            maxOverScrollY = 0;
        }

        // Clamp values if at the limits and record
        final int left = -maxOverScrollX;
        final int right = maxOverScrollX + scrollRangeX;
        final int top = -maxOverScrollY;
        final int bottom = maxOverScrollY + scrollRangeY;

        boolean clampedX = false;
        if (newScrollX > right) {
            newScrollX = right;
            clampedX = true;
        } else if (newScrollX < left) {
            newScrollX = left;
            clampedX = true;
        }

        // Example: scrollY 100, deltaY -150, range 500 and margin 0 give -50, which is below top
        // 0, so it becomes 0 and clampedY is true.
        boolean clampedY = false;
        if (newScrollY > bottom) {
            newScrollY = bottom;
            clampedY = true;
        } else if (newScrollY < top) {
            newScrollY = top;
            clampedY = true;
        }

        // A vertical hit with no nested parent starts a spring-back toward 0..getScrollRange();
        // springBack does nothing when the position is already inside.
        if (clampedY && !hasNestedScrollingParent(1)) {
            scroller.springBack(newScrollX, newScrollY, 0, 0, 0, getScrollRange());
        }

        onOverScrolled(newScrollX, newScrollY, clampedX, clampedY);

        return clampedX || clampedY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taken before the text view's own handling, so any scroll that handling makes also counts
        // in scrolledDeltaY.
        final int initialScrollY = getScrollY();

        super.onTouchEvent(ev);

        obtainVelocityTracker();

        // Copy of the event shifted by nestedYOffset for the velocity tracker, keeping tracked
        // positions in one frame while nested parents move the view; it is recycled at the end.
        MotionEvent vtev = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }
        vtev.offsetLocation(0, nestedYOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastDownTime = System.currentTimeMillis();
                // Touching during a fling catches it: the drag starts at once, without the touch
                // slop.
                beingDragged = !scroller.isFinished();
                if (beingDragged) {
                    // Keep the parent from intercepting touch events while a fling is being caught
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

                /*
                 * If being flinged and user touches, stop the fling. isFinished
                 * will be false if being flinged.
                 */
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                // Remember where the motion event started
                lastMotionY = (int)ev.getY();
                activePointerId = ev.getPointerId(0);
                // Opens a touch-type nested scroll on the vertical axis so parents can share the
                // moves; endDrag stops it.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL, 0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = ev.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    break;
                }

                final int y = (int) ev.getY(activePointerIndex);
                // Positive when the finger moves up, which scrolls toward the end. Until a drag
                // starts lastMotionY stays at the down position, so the distance builds up across
                // moves.
                int deltaY = lastMotionY - y;
                // A nested parent may take part of the distance first; only the rest scrolls this
                // view, and the view's window shift is added to the tracked offset.
                if (dispatchNestedPreScroll(0, deltaY, consumed, scrollOffset, 0)) {
                    deltaY -= consumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }
                // Example: with touchSlop 8, a first move of 20 starts the drag and scrolls only
                // 12, so the content does not jump by the slop.
                if (!beingDragged && Math.abs(deltaY) > touchSlop) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    beingDragged = true;
                    if (deltaY > 0) {
                        deltaY -= touchSlop;
                    } else {
                        deltaY += touchSlop;
                    }
                }

                if (beingDragged) {
                    // Scroll to follow the motion event
                    lastMotionY = y;

                    final int maxY = getScrollRange();
                    final int mode = getOverScrollMode();
                    final boolean canOverScroll = mode == OVER_SCROLL_ALWAYS ||
                            (mode == OVER_SCROLL_IF_CONTENT_SCROLLS && maxY > 0);

                    // clampOverScroll calls onOverScrolled with the clamped position.
                    if (clampOverScroll(
                            0, deltaY,
                            0, getScrollY(),
                            0, maxY,
                            0, 0,
                            true) && !hasNestedScrollingParent(0)) {
                        // Break our velocity if we hit a scroll barrier.
                        velocityTracker.clear();
                    }

                    // How far this view really moved during this event; the part of deltaY it
                    // could not use is offered to the nested parent.
                    final int scrolledDeltaY = getScrollY() - initialScrollY;
                    if (dispatchNestedScroll(0, scrolledDeltaY, 0, deltaY - scrolledDeltaY, scrollOffset, 0)) {
                        // The parent moved the view in the window, so the last finger position
                        // shifts by the same amount to keep the next delta true.
                        lastMotionY -= scrollOffset[1];
                        vtev.offsetLocation(0, scrollOffset[1]);
                        nestedYOffset += scrollOffset[1];
                    }
                    else if (canOverScroll) {
                        // Where the drag would have taken the content without clamping; past
                        // either bound the matching glow is pulled by deltaY as a fraction of the
                        // height and the opposite glow is released.
                        final int pulledToY = initialScrollY + deltaY;
                        if (pulledToY < 0) {
                            EdgeEffectCompat.onPull(topEdge,
                                    (float) deltaY / getHeight(),
                                    ev.getX(activePointerIndex) / getWidth());
                            if (!bottomEdge.isFinished()) {
                                bottomEdge.onRelease();
                            }
                        }
                        else if (pulledToY > maxY) {
                            EdgeEffectCompat.onPull(bottomEdge,
                                    (float) deltaY / getHeight(),
                                    1.f - ev.getX(activePointerIndex) / getWidth());
                            if (!topEdge.isFinished()) {
                                topEdge.onRelease();
                            }
                        }
                        if (topEdge != null && (!topEdge.isFinished() || !bottomEdge.isFinished())) {
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                    }

                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A release without dragging within a second of the down counts as a tap and
                // raises the keyboard; a 300 ms touch that stays inside the slop does.
                if (!beingDragged && System.currentTimeMillis() - lastDownTime < 1000) {
                    showKeyboard();
                }

                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                // Tracker velocity follows the finger, so it is negated before dispatch to match
                // the scroll direction.
                final int initialVelocity = (int) velocityTracker.getYVelocity(activePointerId);
                if (Math.abs(initialVelocity) > minFlingVelocity) {
                    dispatchFlingVelocity(-initialVelocity);
                } else {
                    // Too slow to fling: if the position is outside 0..range, animate back and
                    // post a frame so computeScroll runs.
                    if (scroller.springBack(getScrollX(), getScrollY(), 0, 0, 0,
                            getScrollRange())) {
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }

                activePointerId = -1;
                endDrag();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // Only a cancelled drag springs back; a cancelled tap leaves the position as it
                // is.
                if (beingDragged && scroller.springBack(getScrollX(), getScrollY(), 0, 0, 0, getScrollRange())) {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
                activePointerId = -1;
                endDrag();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                // A new finger takes over, and its position becomes the reference so the content
                // does not jump.
                lastMotionY = (int) ev.getY(index);
                activePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                final int upIndex = ev.getActionIndex();
                if (ev.getPointerId(upIndex) == activePointerId) {
                    // The tracked finger lifted, so another finger still down takes over.
                    final int newIndex = upIndex == 0 ? 1 : 0;
                    // Picks index 1 when the first finger lifted, else index 0; the tracker is
                    // cleared so speeds from two fingers don't mix.
                    activePointerId = ev.getPointerId(newIndex);
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                    }
                }
                // Resyncs the reference position to whichever pointer is now active.
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex != -1) {
                    lastMotionY = (int) ev.getY(pointerIndex);
                }
                break;
        }
        // The event copy is added after the switch; after ACTION_UP or ACTION_CANCEL endDrag has
        // already recycled the tracker, so neither the copy nor a velocity report goes out for
        // those events.
        if (velocityTracker != null) {
            velocityTracker.addMovement(vtev);
            flingFromVelocity();
        }
        vtev.recycle();
        // Always claims the event so the rest of the gesture keeps coming to this view.
        return true;
    }

    public boolean startNestedScroll(int axes, int type) {
        return childHelper.startNestedScroll(axes, type);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Creates both glows the first time a mode other than OVER_SCROLL_NEVER is set and drops them
     * for NEVER, then passes the mode on.
     */
    @Override
    public void setOverScrollMode(int mode) {
        if (mode != View.OVER_SCROLL_NEVER) {
            if (topEdge == null) {
                Context context = getContext();
                topEdge = new android.widget.EdgeEffect(context);
                bottomEdge = new android.widget.EdgeEffect(context);
            }
        } else {
            topEdge = null;
            bottomEdge = null;
        }
        super.setOverScrollMode(mode);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    /**
     * Empty hook called by startFling with the start position, the scroller's predicted final
     * position and the velocity.
     */
    protected void onFlingScheduled(int initialY, int endY, float velocity) {

    }

    /**
     * Empty hook called from flingFromVelocity after tracked touch events with the current scroll
     * position and velocity.
     */
    protected void onFlingVelocity(int startY, float velocity) {

    }

    /**
     * Starts a fling from the current position with a velocity in pixels per second, positive
     * toward the end, bounded in Y by 0 and the same range getScrollRange computes, with a 1 pixel
     * over-fling margin and none on X; the posted frame starts the computeScroll loop.
     */
    public void startFling(int velocity) {
        int contentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        int localBottom = contentRect.bottom;
        int scrollRange = Math.max(0, localBottom - contentHeight);

        scroller.fling(getScrollX(),
                      getScrollY(),
                      0,
                      velocity,
                      0,
                      0,
                      0,
                      scrollRange,
                      0,
                      1);

        onFlingScheduled(getScrollY(), scroller.getFinalY(), velocity);

        ViewCompat.postInvalidateOnAnimation(this);
    }
}
