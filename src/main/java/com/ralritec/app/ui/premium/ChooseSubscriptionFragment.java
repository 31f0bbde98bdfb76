/*
 * Shows the subscription offers screen. A view model built with the ad key loads the
 * configuration, and the logo is prefetched to the disk cache before ConfigSubscriber reveals the
 * content and calls bindConfig. Tapping the logo or an offer launches the purchase flow with
 * request code 1. A successful result marks the subscription applied and saves that flag; outside
 * the onboarding flow the activity is then recreated, after which onActivityCreated returns
 * RESULT_OK and runs the optional deep-link next action. In the onboarding flow, closing or going
 * back advances the onboarding instead.
 */
package com.ralritec.app.ui.premium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.deeplink.DeepLinkRouter;
import com.ralritec.app.ui.onboarding.OnboardingNavigator;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.Result;
import com.ralritec.core.models.SubscriptionConfig;
import com.ralritec.core.models.SubscriptionOffer;

import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

public class ChooseSubscriptionFragment extends AppFragment implements View.OnClickListener, SubscriptionOfferAdapter.OnOfferClickListener {

    private SimpleDraweeView logoImage;
    private SimpleDraweeView backgroundImage;
    /**
     * Package-visible so that ConfigSubscriber can show the container and reset the loading view.
     */
    View container;
    LoadingView loadingView;
    private TextView titleView;
    private TextView descView;
    private SubscriptionViewModel viewModel;
    private SubscriptionOfferAdapter offersAdapter;
    private boolean isAd;
    private String impressionSuffix;
    private String nextAction;
    private String adKey;
    /**
     * This flag survives activity recreation through onSaveInstanceState; finding it true in
     * onActivityCreated ends the screen with RESULT_OK.
     */
    private boolean subscriptionApplied;
    private boolean onboardingFlow = false;
    private OnboardingNavigator onboarding = getApp().getOnboardingState();
    private TextView disclaimerText;

    final void bindConfig(SubscriptionConfig config) {
        titleView.setText(config.getTitle());
        descView.setText(config.getDescription());
        // A blank title or description hides its view rather than leaving an empty one.
        titleView.setVisibility(StringUtils.isBlank(config.getTitle()) ? View.GONE : View.VISIBLE);
        descView.setVisibility(StringUtils.isBlank(config.getDescription()) ? View.GONE : View.VISIBLE);
        logoImage.setImageURI(config.getImageUrl());
        offersAdapter.setOffers(config.getOffers());
        // The footer is parsed as HTML, and its links respond to taps because onCreateView sets
        // LinkMovementMethod on this view.
        disclaimerText.setText(Html.fromHtml(config.getFooter()));
    }

    public static Bundle buildArgs(boolean isAd, String key) {
        BundleBuilder builder = new BundleBuilder();
        // Only is_ad and ad_key are written here; onCreate also reads next_action,
        // impression_suffix and arg_onboarding_flow.
        builder.putBoolean("is_ad", isAd);
        builder.putString("ad_key", key);

        return builder.getBundle();
    }

    public static Bundle buildArgsWithSuffix(boolean isAd, String key, String impressionSuffix) {
        Bundle args = buildArgs(isAd, key);
        args.putString("impression_suffix", impressionSuffix);

        return args;
    }

    private void runNextAction() {
        if (nextAction != null) {
            DeepLinkRouter router = new DeepLinkRouter(getMainActivity());

            // The deep link opens 100 ms later through a Handler on the calling thread's looper;
            // nothing happens when no next action was passed.
            new Handler().postDelayed(() -> router.open(nextAction), 100);
        }
    }

    private void loadConfig() {
        // The factory passes adKey into the view model. Because the provider is scoped to this
        // fragment, a later call from retry reuses the same instance.
        viewModel = ViewModelProviders.of(this, new SubscriptionViewModel.SubscriptionViewModelFactory(this.adKey)).get(SubscriptionViewModel.class);
        viewModel.getSubscriptionResult().observe(this.getViewLifecycleOwner(), result -> {

            if (result instanceof Result.Success) {

                SubscriptionConfig config = ((Result.Success<SubscriptionConfig>) result).getData();
                backgroundImage.setBackgroundColor(ColorUtils.resolveColor(getContext(), config.getBackgroundColor()));
                backgroundImage.setImageURI(config.getBackgroundUrl());

                // The content stays hidden until the logo prefetch completes. ConfigSubscriber
                // then binds the config on the main-thread executor, whether the prefetch
                // succeeded or failed.
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(config.getImageUrl()), null).subscribe(new ConfigSubscriber(ChooseSubscriptionFragment.this, config), getApp().getDbProvider().getMainThreadExecutor());
            } else if (result instanceof Result.Loading) {
                loadingView.setMode(1);
                container.setVisibility(View.GONE);
            } else if (result instanceof Result.Error) {
                loadingView.setMode(2);
                // The error result carries a string resource id, which replaces the default error
                // message.
                loadingView.setErrorRes((Integer) ((Result.Error<Integer>) result).getError());
            }
        });
    }

    @Override
    protected String getImpressionKey() {
        // Examples: a null suffix that is not an ad gives "get-pro"; suffix "home" with ad key
        // "banner" and isAd true gives "get-pro-home-banner".
        return (impressionSuffix != null ? "get-pro-" + impressionSuffix : "get-pro") + (isAd ? "-" + adKey : "");
    }

    @Override
    public boolean onBackPressed() {
        // In the onboarding flow, back moves to the next onboarding page and is consumed.
        // Otherwise the next action is scheduled before the default back handling.
        if (this.onboardingFlow) {
            onboarding.showNextPage();

            return true;
        }

        runNextAction();
        return super.onBackPressed();
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean allowsSkip() {
        return false;
    }

    @Override
    public boolean isBlockingNavigation() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            subscriptionApplied = savedInstanceState.getBoolean("subscription_successfully_applied");
            // The flag is cleared at once, so a later state save stores false and does not repeat
            // this step. The screen then reports RESULT_OK, clears the back stack and runs the
            // next action.
            if (subscriptionApplied) {
                subscriptionApplied = false;
                setResultAndReturn(Activity.RESULT_OK);
                clearBackStack();
                runNextAction();
            }
        }

        if (this.onboardingFlow && onboarding.hasOnboardingPages()) {
            // Each navigation event from the onboarding navigator opens its destination with its
            // bundle and then finishes the main activity.
            onboarding.getNavigationEvents().observe(getViewLifecycleOwner(), arg -> {
                navigateToPageWithBundle(arg.getDestination(), arg.getBundle());
                getMainActivity().finish();
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches every launchPurchaseFlow call in this fragment; other result
        // codes are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // This is set before recreate, so onSaveInstanceState stores true and the rebuilt
            // fragment completes the flow in onActivityCreated.
            subscriptionApplied = true;
            container.setVisibility(View.GONE);

            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity)getActivity()).clearFragmentViewModels();
            }

            if (this.onboardingFlow) {
                onboarding.showNextPage();
            } else{
                getActivity().recreate();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logo:
                SubscriptionConfig config = viewModel.getSubscriptionConfig();
                if (config != null) {
                    // The logo buys imageProductId when the config sets one, and otherwise the
                    // first offer's product.
                    if (config.getImageProductId() != null) {
                        getApp().getPurchaseManager().launchPurchaseFlow(getActivity(), config.getImageProductId(), this, 1);
                    } else {
                        // when no image product id is specified, it opens first option in the list
                        getApp().getPurchaseManager().launchPurchaseFlow(getActivity(), config.getOffers().get(0).getProductId(), this, 1);
                    }
                }
                break;
            case R.id.close_button:
                // Close mirrors back press: it shows the next onboarding page in the onboarding
                // flow; otherwise it clears the back stack and schedules the next action.
                if (this.onboardingFlow) {
                    onboarding.showNextPage();
                } else {
                    clearBackStack();
                    runNextAction();
                }

                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate; when they are absent, the field defaults
        // remain, so isAd and onboardingFlow stay false.
        if (getArguments() != null) {
            isAd = getArguments().getBoolean("is_ad", false);
            adKey = getArguments().getString("ad_key");
            nextAction = getArguments().getString("next_action");
            impressionSuffix = getArguments().getString("impression_suffix", null);
            this.onboardingFlow = getArguments().getBoolean("arg_onboarding_flow", false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.adaptive_fragment_choose_pro, container, false);

        logoImage = v.findViewById(R.id.logo);
        backgroundImage = v.findViewById(R.id.logo_background);
        this.container = v.findViewById(R.id.container);
        loadingView = v.findViewById(R.id.loading_view);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        titleView = v.findViewById(R.id.subscriptions_title);
        descView = v.findViewById(R.id.subscriptions_desc);
        disclaimerText = v.findViewById(R.id.disclaimer_text);
        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());

        offersAdapter = new SubscriptionOfferAdapter();
        offersAdapter.setListener(this);
        recyclerView.setAdapter(offersAdapter);

        logoImage.setOnClickListener(this);

        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(this::loadConfig);

        v.findViewById(R.id.close_button).setOnClickListener(this);
        // Loading starts only on a fresh creation; the retry listener set above calls loadConfig
        // again.
        if (savedInstanceState == null) {
            loadConfig();
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("subscription_successfully_applied", subscriptionApplied);
    }

    @Override
    public void onOfferClick(SubscriptionOffer offer) {
        // Each offer row launches its own product with the same request code 1.
        getApp().getPurchaseManager().launchPurchaseFlow(getActivity(), offer.getProductId(), this, 1);
    }
}
