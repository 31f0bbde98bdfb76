/*
 * Shows a status panel in one of three modes held in an int: 0 hides the whole view, 1 shows
 * loading, and 2 shows an error with a retry button. Loading mode uses a progress bar with an
 * optional message by default. Once setLayout has found a shimmer RecyclerView, it shows
 * placeholder rows drawn by ShimmerAdapter instead. String resources and the title flag are stored
 * by their setters and read when setMode runs. The shimmer adapter is rebuilt on each loading
 * setup and dropped when the list fades to GONE, on entering error mode, or on detach from the
 * window.
 */
package com.ralritec.app.views.loading;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.views.MaterialProgressBar;

public class LoadingView extends LinearLayout {

    /**
     * 0 = hidden, 1 = loading, 2 = error; any other value is stored, but setMode's switch then
     * changes no views.
     */
    private int mode = 0;
    /**
     * -1 means no string resource has been given; every use checks for it before calling setText.
     */
    private int errorRes = -1;
    private int loadingRes = -1;
    /**
     * Row layout handed to each new ShimmerAdapter; it is only used after setLayout has also
     * assigned shimmerRecyclerView.
     */
    private int layoutRes;
    /**
     * Stays null until setLayout runs; null sends loading mode down the progress-bar path.
     */
    private RecyclerView shimmerRecyclerView;
    private TextView messageView;
    private TextView titleView;
    private View rootView;
    private View loadingContainer;
    private View progressBar;
    private Button actionButton;
    private boolean titleEnabled;
    private Runnable retryListener;
    /**
     * Zero means unset, so the adapter keeps its own default count.
     */
    private int shimmerItemsCount;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Detaching the adapter lets the RecyclerView drop its placeholder rows; it does nothing when
     * there is no shimmer list.
     */
    private void clearAdapter() {
        if(shimmerRecyclerView == null)
            return;

        shimmerRecyclerView.setAdapter(null);
    }

    /**
     * inflate with this as root attaches view_loading's children to this LinearLayout and returns
     * this, so rootView is the LoadingView itself.
     */
    private void initViews() {
        rootView = inflate(getContext(), R.layout.view_loading, this);
        loadingContainer = rootView.findViewById(R.id.loading_view_container);
        progressBar = rootView.findViewById(R.id.loading_view_progressbar);
        titleView = rootView.findViewById(R.id.loading_view_title);
        messageView = rootView.findViewById(R.id.loading_view_message);
        actionButton = rootView.findViewById(R.id.loading_view_action);

        // The listener is read at click time, so one set later still receives clicks; with none
        // set, the button does nothing.
        actionButton.setOnClickListener(v -> {
            if(retryListener != null)
                retryListener.run();
        });

        // shimmerRecyclerView is still null here, so this only hides the view; titleEnabled is set
        // afterwards because mode 0 never reads it.
        setMode(0);
        titleEnabled = true;
    }

    /**
     * Builds a fresh adapter on every call, so a shimmer count or layout set since the last setup
     * takes effect here.
     */
    private void setupRecyclerView() {
        if(shimmerRecyclerView == null)
            return;

        shimmerRecyclerView.setHasFixedSize(true);
        // Vertical scrolling is disabled so the placeholder rows cannot be scrolled.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        shimmerRecyclerView.setLayoutManager(layoutManager);

        ShimmerAdapter adapter = new ShimmerAdapter();
        adapter.setLayoutRes(layoutRes);

        if(shimmerItemsCount != 0)
            adapter.setItemCount(shimmerItemsCount);

        shimmerRecyclerView.setAdapter(adapter);
    }

    /**
     * Fades view to alpha over duration ms and applies visibility only when the fade ends. When
     * showing, alpha is first forced to 1, so with the 1.0 target used by setMode the list appears
     * at full opacity with no fade-in.
     */
    public void animateVisibility(final View view, final int visibility,
                                  float alpha, int duration) {
        boolean isVisible = visibility == VISIBLE;
        if (isVisible)
            view.setAlpha(1);

        // Set view visible before animating
        view.setVisibility(VISIBLE);

        // Cancelling fires the previous listener's onAnimationCancel, which sets its flag so its
        // end step is skipped; an older hide therefore cannot set GONE after a newer show.
        view.animate().cancel();
        view.animate()
                .setDuration(duration)
                .alpha(alpha)
                .setListener(new AnimatorListenerAdapter() {
                    // Each call builds its own listener, so this flag belongs to one animation
                    // only.
                    boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (cancelled) return;

                        view.setVisibility(visibility);
                        // A list that has finished hiding releases its adapter; setupRecyclerView
                        // attaches a new one on the next show.
                        if (visibility == GONE) {
                            clearAdapter();
                        }
                    }
                });
    }

    /**
     * The progress view is cast by API level: it must be a ProgressBar on API 21 and above and a
     * MaterialProgressBar below, or the cast throws ClassCastException.
     */
    public void applyColors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ProgressBar) progressBar).setIndeterminateTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(), R.color.white_secondary)));
        } else
            ((MaterialProgressBar) progressBar).setColorSchemeColors(
                    ContextCompat.getColor(getContext(), R.color.white_secondary));

        titleView.setTextColor(ContextCompat.getColor(getContext(),
                R.color.transparent_white_87));
        messageView.setTextColor(ContextCompat.getColor(getContext(),
                R.color.transparent_white_87));

        actionButton.setTextColor(ContextCompat.getColor(getContext(),
                R.color.white_secondary));
    }

    public int getMode() {
        return mode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The adapter is cleared on detach, so reattaching while still loading rebuilds it here.
        if (mode == 1)
            setupRecyclerView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAdapter();
    }

    public void setButtonRes(int buttonRes) {
        // Passing -1 keeps the button's current text.
        if(buttonRes != -1)
            actionButton.setText(buttonRes);
    }

    /**
     * enabled picks the colorAccent tint, 87% white text and white_secondary button text; disabled
     * picks colorPrimaryAlternative, 54% black text and the textColorPrimaryColoredDark theme
     * color.
     */
    public void setDarkModeEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ProgressBar) progressBar).setIndeterminateTintList(ColorStateList.valueOf(
                    ColorUtils.resolveThemeColor(getContext(),
                            !enabled ? R.attr.colorPrimaryAlternative : R.attr.colorAccent)
            ));
        } else
            ((MaterialProgressBar) progressBar).setColorSchemeColors(
                    ColorUtils.resolveThemeColor(getContext(),
                            !enabled ? R.attr.colorPrimaryAlternative : R.attr.colorAccent));

        titleView.setTextColor(ContextCompat.getColor(getContext(),
                enabled ? R.color.transparent_white_87 : R.color.transparent_black_54));
        messageView.setTextColor(ContextCompat.getColor(getContext(),
                !enabled ? R.color.transparent_black_54 : R.color.transparent_white_87));

        actionButton.setTextColor(enabled ? ContextCompat.getColor(getContext(),
                R.color.white_secondary) : ColorUtils.resolveThemeColor(getContext(),
                R.attr.textColorPrimaryColoredDark));
    }

    /**
     * The id is kept for the next setMode(2) and shown at once only if already in error mode; -1
     * in error mode leaves the old text visible.
     */
    public void setErrorRes(int errorRes) {
        this.errorRes = errorRes;

        if(mode == 2 && errorRes != -1)
            messageView.setText(errorRes);
    }

    /**
     * This is the only place the shimmer list is looked up. It sets no adapter, so the change
     * shows on the next setMode(1) or attach.
     */
    public void setLayout(int res) {
        shimmerRecyclerView = rootView.findViewById(R.id.shimmer_recyclerview);
        layoutRes = res;
    }

    public void setLoadingGravity(int gravity) {
        // Gravity is only applied when the container is a LinearLayout; otherwise the call is
        // ignored.
        if(!(loadingContainer instanceof LinearLayout))
            return;

        ((LinearLayout) loadingContainer).setGravity(gravity);
    }

    public void setLoadingRes(int loadingRes) {
        this.loadingRes = loadingRes;

        // In loading mode, -1 empties the message text, but its visibility is left as setMode set
        // it.
        if(mode == 1) {
            if(loadingRes != -1)
                messageView.setText(loadingRes);
            else
                messageView.setText("");
        }
    }

    public void setMargin(int margin) {
        if(shimmerRecyclerView == null)
            return;

        // LayoutParams here is LinearLayout.LayoutParams, so the list's parent must have given it
        // that type. Only the top margin is set, and left, right and bottom become 0.
        LayoutParams layoutParams = (LayoutParams) shimmerRecyclerView.getLayoutParams();
        layoutParams.setMargins(0, margin, 0, 0);
    }

    public void setMode(int mode) {
        this.mode = mode;

        switch (mode) {
            case 0: {
                // The list fades to 0.4 alpha over 200 ms before going GONE, but the whole
                // LoadingView is hidden on the next line without waiting.
                if(shimmerRecyclerView != null)
                    animateVisibility(shimmerRecyclerView, View.GONE, 0.4F, 200);

                setVisibility(View.GONE);
                break;
            }
            case 1: {
                // With no shimmer list: a loading string shows a message above the spinner; -1
                // hides the message and shows the spinner alone.
                if(shimmerRecyclerView == null) {
                    if(loadingRes != -1) {
                        messageView.setText(loadingRes);
                        messageView.setVisibility(View.VISIBLE);
                    } else {
                        messageView.setText("");
                        messageView.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    messageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    setupRecyclerView();
                    animateVisibility(shimmerRecyclerView, VISIBLE,
                            1.0F, 200);
                }

                titleView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

                setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                // The title appears only when there is an error message and titleEnabled is true;
                // with no error string, the retry button is shown alone.
                if(errorRes != -1) {
                    titleView.setVisibility(titleEnabled ? VISIBLE : GONE);
                    messageView.setText(errorRes);
                    messageView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                    messageView.setText("");
                    messageView.setVisibility(View.GONE);
                }

                if(shimmerRecyclerView != null) {
                    // Duration 0 ends the fade almost at once, and the adapter is cleared
                    // immediately instead of waiting for the animation's end.
                    animateVisibility(shimmerRecyclerView, View.GONE,
                            1.0F, 0);
                    clearAdapter();
                }

                progressBar.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);

                setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public void setOnRetryListener(Runnable onRetryListener) {
        retryListener = onRetryListener;
    }

    public void setShimmerItemsCount(int shimmerItemsCount) {
        this.shimmerItemsCount = shimmerItemsCount;
    }

    /**
     * Read only on the next setMode(2); an error already on screen is not changed.
     */
    public void setTitleEnabled(boolean titleEnabled) {
        this.titleEnabled = titleEnabled;
    }
}
