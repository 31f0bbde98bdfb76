/*
 * Lets the user pick a country for their profile, preselecting one from the mobile network's
 * country code when that code is a known country. Continue saves the spinner's choice through the
 * user manager's profile update, hiding both buttons while the request runs, and moves on if it
 * succeeds; Skip moves on without saving. How it moves on depends on the "arg_onboarding_flow"
 * argument: inside the onboarding flow it asks the shared onboarding state for the next page,
 * otherwise it goes back. In the flow, navigation events observed from that state open the
 * destination page and finish the main activity.
 */
package com.ralritec.app.ui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.ralritec.R;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.profile.connections.CountrySpinnerAdapter;
import com.ralritec.app.views.loading.LoadingView;

public class CountrySelectorFragment extends AppFragment implements View.OnClickListener {
    /**
     * Set from the arguments in onCreate, which runs before onCreateView and onActivityCreated, so
     * both of those see its final value.
     */
    private boolean onboardingFlow = false;
    private OnboardingNavigator flowViewModel;

    private Spinner countrySpinner;
    private Button skipButton;
    private Button continueButton;
    private LoadingView loadingView;

    private String selectedCountry;

    public CountrySelectorFragment() {
        // Shared onboarding state taken from the app; continueOnboarding and onActivityCreated
        // only use it when onboardingFlow is true.
        flowViewModel = getApp().getOnboardingState();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_country_selector, container, false);

        countrySpinner = rootView.findViewById(R.id.country_spinner);
        CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(getContext());
        adapter.setDark(true);
        countrySpinner.setAdapter(adapter);

        skipButton = rootView.findViewById(R.id.skip_button);
        continueButton = rootView.findViewById(R.id.continue_button);
        loadingView = rootView.findViewById(R.id.loading_view);
        loadingView.setDarkModeEnabled(true);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // A failed save leaves the loading view in mode 2, and its retry submits again with
        // whatever the spinner shows at that moment.
        loadingView.setOnRetryListener(this::submitCountry);

        skipButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        // try to find the current country based on the network iso
        selectedCountry = "";
        // Any exception from the telephony lookup is swallowed, leaving selectedCountry empty so
        // the spinner starts with no known country.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            selectedCountry = telephonyManager.getNetworkCountryIso();
        } catch(Exception ex) {}
        // fall back to no selection when the code is not a known country
        if (!CountryFlags.hasCountryName(getContext(), selectedCountry))
            selectedCountry = "";

        countrySpinner.setSelection(adapter.indexOfCode(selectedCountry));

        return rootView;
    }

    private void submitCountry() {
        // The choice is read at submit time, not at selection time, so a retry sends the current
        // spinner item.
        selectedCountry = (String) countrySpinner.getSelectedItem();

        loadingView.setMode(1);
        continueButton.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.INVISIBLE);
        // Clicks are disabled as well as hidden, so neither button can start a second save or a
        // skip while the request is pending.
        continueButton.setClickable(false);
        skipButton.setClickable(false);

        // Only the country argument is filled; the three other profile fields are passed as null.
        getApp().getUserManager().updateProfileFull(null, null, null, selectedCountry, result -> {
            if (result.isSuccessful())
                continueOnboarding();
            else
                loadingView.setMode(2);
        });
    }

    private void continueOnboarding() {
        if (onboardingFlow) {
            flowViewModel.showNextPage();
        } else {
            goBack();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (onboardingFlow && flowViewModel.hasOnboardingPages()) {
            // The observer is tied to the view lifecycle; each event opens its destination with
            // its bundle and then finishes the main activity.
            flowViewModel.getNavigationEvents().observe(getViewLifecycleOwner(), e -> {
                navigateToPageWithBundle(e.getDestination(), e.getBundle());
                getMainActivity().finish();
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.skip_button:
                // Skip continues without calling the profile update, so no country is saved.
                continueOnboarding();
                break;
            case R.id.continue_button:
                submitCountry();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // With no arguments or no such key the default false stays, and leaving this page goes
            // back instead of to the next onboarding page.
            onboardingFlow = args.getBoolean("arg_onboarding_flow", false);
        }
    }

    @Override
    public boolean allowsBackPress() {
        return true;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean allowsSkip() {
        return false;
    }

}
