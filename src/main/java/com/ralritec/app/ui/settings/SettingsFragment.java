/*
 * Builds the main settings screen and reacts to its buttons, switches and pickers, storing every
 * choice in the shared AppSettings object captured in onCreate. onCreateView wires all buttons to
 * onClick and shows or hides rows depending on the onboarding flow, unlocked levels and
 * subscription state. onViewCreated wires the sound and location switches and the language picker.
 * Night mode, theme and language changes save the scroll offset into scrollY and restart the
 * activity, and onCreateView reapplies that offset when it builds the view again. restorePurchases
 * runs from a long press and chains purchase redemption, a profile reload and cache clearing
 * before it shows a result dialog.
 */
package com.ralritec.app.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ralritec.R;
import app.courses.AppSettings;
import com.ralritec.app.billing.PurchaseManager;
import com.ralritec.app.theme.ConfigurationHelper;
import app.bundle.BundleBuilder;
import com.ralritec.app.ui.accounts.ConnectedAccountsFragment;
import com.ralritec.app.ui.auth.LoginFragment;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.dialog.PickerDialog;
import com.ralritec.app.ui.common.dialog.ThemeColorDialog;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.app.ui.follow.BlockedUsersFragment;
import com.ralritec.app.ui.judge.DifficultyFormatter;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.AppUnlockLevel;

import java.util.Arrays;

public class SettingsFragment extends AppFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ThemeAdapter.OnThemeSelectedListener {
    private TextView defaultSectionView;
    /**
     * Maps a night-mode picker position to the value that is stored and applied: picker row i in
     * R.array.night_mode_names stands for nightModeValues[i], so this order must match that array
     * resource.
     */
    private final int[] nightModeValues = {1, 2, 0};
    private SwitchCompat soundSwitch;
    private SwitchCompat locationSwitch;

    /**
     * Captured just before each activity restart and applied to the scroll view at the end of
     * onCreateView.
     */
    private int scrollY;
    private AppSettings settings;
    private ScrollView scrollView;
    /**
     * languageNames, languageCodes and languageFlags are parallel: one index picks a language's
     * label, its stored code and its flag drawable.
     */
    private String[] languageNames = {"English", "Русский", "Español"};
    private String[] languageCodes = {"en", "ru", "es"};
    Integer[] languageFlags = {R.drawable.en, R.drawable.ru, R.drawable.es};

    /**
     * Linear scan that turns a stored night-mode value back into its picker position. For example,
     * value 2 gives index 1, and a value not in the table falls back to index 0.
     */
    private int indexOfNightMode(int value){
        int index = 0;
        for(int i = 0; i < nightModeValues.length; ++i){
            if(nightModeValues[i] == value){
                index = i;
            }
        }
        return index;
    }

    /**
     * Returns the position of value in list, or -1 when it is absent, following List.indexOf.
     */
    public int indexOfValue(String[] list, String value){
        return Arrays.asList(list).indexOf(value);
    }

    /**
     * When there are no purchases, returns at once without showing anything. Otherwise a loading
     * dialog stays up until redemption finishes, and on any success until the profile reload also
     * finishes. Only after that are the session caches cleared, the account manager refreshed and
     * the courses invalidated, so the new purchase state is read from the reloaded profile.
     */
    private void restorePurchases(){
        PurchaseManager purchaseManager = getApp().getPurchaseManager();
        if(purchaseManager.getPurchases().size() == 0){
            return;
        }

        final LoadingDialog dialog = new LoadingDialog();
        dialog.showDialog(getChildFragmentManager());
        purchaseManager.redeemAllPurchases((successCount, failCount) -> {
            if(successCount > 0){
                getApp().getSettings().resetPurchaseState();
                getApp().getUserManager().reloadProfile(result -> {
                    getApp().clearSessionCaches();
                    getApp().getAccountManager().refresh();
                    getApp().getAdManager().invalidateCourses(true);
                    dialog.dismiss();

                    // Callbacks can arrive after the view is gone, so the result dialog is shown
                    // only while the view is still active. The loading dialog is dismissed either
                    // way.
                    if(isViewActive()){
                        MessageDialog.create(getContext(), R.string.dialog_restore_subscriptions_title,
                                R.string.dialog_restore_subscriptions_success, R.string.action_ok
                        ).showDialog(getChildFragmentManager());
                    }
                });
            }
            else{
                dialog.dismiss();
                if(isViewActive()){
                    // Picks the message from the counts: 0 successes with 2 failures shows the
                    // failure text, while 0 successes with 0 failures shows the nothing-to-restore
                    // text.
                    int messageRes = R.string.dialog_restore_subscriptions_no;
                    if(failCount > 0){
                        messageRes = R.string.dialog_restore_subscriptions_fail;
                    }
                    MessageDialog.create(getContext(), R.string.dialog_restore_subscriptions_title,
                            messageRes, R.string.action_ok
                    ).showDialog(getChildFragmentManager());
                }
            }
        });
    }

    private void showSectionPicker(){
        PickerDialog.Builder builder = PickerDialog.newBuilder(getContext());
        builder.setTitle(R.string.settings_item_default_section);
        builder.setSingleChoice();
        // The stored default section is used directly as the picker position, and the chosen
        // position is stored back unchanged. updateSectionLabel relies on the same index into
        // R.array.app_section_names.
        builder.setCheckedItem(getApp().getSettings().getDefaultSection());
        builder.setItems(R.array.app_section_names);
        builder.setListener((dialog, which) -> {
            getApp().getSettings().setDefaultSection(which);
            updateSectionLabel();
        });
        builder.create().showDialog(getChildFragmentManager());
    }

    private void showNightModePicker(){
        PickerDialog.Builder builder = PickerDialog.newBuilder(getContext());
        builder.setTitle(R.string.settings_night_mode);
        builder.setSingleChoice();
        builder.setCheckedItem(indexOfNightMode(getApp().getSettings().getNightMode()));
        builder.setItems(R.array.night_mode_names);
        // Stores the mode and applies it, then records the scroll offset before restarting the
        // activity, so the rebuilt screen opens at the same place.
        builder.setListener((dialog, which) -> {
            getApp().getSettings().setNightMode(nightModeValues[which]);
            ThemeUtils.applyNightMode(nightModeValues[which], getContext());
            scrollY = scrollView.getScrollY();
            getMainActivity().restartActivity();
        });
        builder.create().showDialog(getChildFragmentManager());
    }

    private void showThemeColorPicker(){
        new ThemeColorDialog().showDialog(getChildFragmentManager());
    }

    private void updateSectionLabel(){
        String[] sectionNames = getResources().getStringArray(R.array.app_section_names);
        defaultSectionView.setText(sectionNames[settings.getDefaultSection()]);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The sound switch is stored directly. Turning the location switch on does not store true:
        // it requests the permission and stores the grant result instead. When the permission is
        // refused, setChecked(false) reverts the switch, which calls this method again with false
        // and stores false once more.
        if(buttonView == soundSwitch){
            settings.setSoundEnabled(isChecked);
        }
        else if(buttonView == locationSwitch){
            if(isChecked){
                getApp().getCurrentActivity().requestLocationPermission((isGranted, canAskAgain) -> {
                    settings.setLocationEnabled(isGranted);
                    locationSwitch.setChecked(isGranted);
                    if(!isGranted){
                        // The permission result can arrive after the fragment has left its
                        // activity, so no Snackbar is built then.
                        if(getActivity() == null){
                            return;
                        }

                        Snackbar snackbar = Snackbar.make(getView(), R.string.location_permission_rationale,
                                Snackbar.LENGTH_LONG);
                        // When canAskAgain is false, the rationale text is replaced by the denied
                        // text, and an action opens this app's details page in system settings.
                        if (!canAskAgain) {
                            snackbar.setText(R.string.location_permission_denied);
                            snackbar.setAction(R.string.permission_open_settings, v -> {
                                if(getActivity() == null){
                                    return;
                                }

                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                // FLAG_ACTIVITY_NEW_TASK starts the system settings screen in its
                                // own task.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(uri);
                                startActivity(i);
                            });
                        }

                        snackbar.show();
                    }
                });
            }
            else{
                settings.setLocationEnabled(false);
            }
        }
    }

    @Override
    public void onThemeSelected(int themeId, String themeName) {
        // Stores the theme name and clears the avatar color cache before the restart. The scroll
        // offset is saved first so the rebuilt screen reopens at the same place, and the pinned
        // shortcuts are refreshed afterward.
        getApp().getSettings().setThemeName(themeName);
        AvatarDraweeView.clearColorCache();
        scrollY = scrollView.getScrollY();
        getMainActivity().restartActivity();
        getApp().getContentCache().refreshPinnedShortcuts();
    }

    /**
     * The connection callback built in onClick reads this field. That is why it is assigned from
     * builder.build() before connect() is called on it.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient = null;

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. Each id handled here is registered with this
        // listener in onCreateView.
        switch (v.getId()){
            case R.id.edit_profile_button:
                navigateToPage(EditProfileFragment.class);
                break;
            case R.id.change_password_button:
                navigateToPage(ChangePasswordFragment.class);
                break;
            case R.id.connected_accounts_button:
                navigateToPage(ConnectedAccountsFragment.class);
                break;
            case R.id.activity_feed_button:
                navigateToPage(ActivityFeedSettingsFragment.class);
                break;
            case R.id.push_notifications_button:
                navigateToPage(PushNotificationsFragment.class);
                break;
            case R.id.blocked_accounts_button:
                navigateToPage(BlockedUsersFragment.class);
                break;
            case R.id.logout_button:
                // When isOnboardingFlow() is true, this button logs out. It logs the event, logs
                // the user out, invalidates the courses, and then connects a Credentials API
                // client that calls disableAutoSignIn once connected. Otherwise the same button
                // opens the login page with from_unauthenticated set, which matches the relabeling
                // done in onCreateView.
                if(isOnboardingFlow()){
                    getApp().getEventsLogger().logEvent("logout");
                    getApp().getUserManager().logout();
                    getApp().getAdManager().invalidateCourses(true);

                    com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(getContext());
                    builder.addApi(com.google.android.gms.auth.api.Auth.CREDENTIALS_API);
                    builder.addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            com.google.android.gms.auth.api.Auth.CredentialsApi.disableAutoSignIn(apiClient);
                        }
                        @Override
                        public void onConnectionSuspended(int i) {}
                    });

                    apiClient = builder.build();
                    apiClient.connect();
                }
                else{
                    BundleBuilder builder = new BundleBuilder();
                    builder.putBoolean("from_unauthenticated", true);
                    navigateToPageWithBundle(LoginFragment.class, builder.getBundle());
                }
                break;
            case R.id.challenges_button:
                navigateToPage(ChallengeSettingsFragment.class);
                break;
            case R.id.get_pro_button: {
                BundleBuilder builder = new BundleBuilder();
                // The subscription page receives is_ad and an ad_key naming this screen as the
                // entry point.
                builder.putBoolean("is_ad", true);
                builder.putString("ad_key", "app-settings");
                navigateToPageWithBundle(ChooseSubscriptionFragment.class, builder.getBundle());
                break;
            }
            case R.id.subscriptions_button:
                // Opens the store's subscription management page through a generic VIEW intent.
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/account/subscriptions")));
                break;
            case R.id.terms_of_use:
                // Opens the terms of use in whatever app handles VIEW for that web address.
                Uri docUrl = Uri.parse("https://www.tutorapp.example/Terms-of-Use/");
                Intent intent = new Intent(Intent.ACTION_VIEW, docUrl);
                startActivity(intent);
                break;
            case R.id.night_mode_button:
                showNightModePicker();
                break;
            case R.id.theme_color_button:
                showThemeColorPicker();
                break;
            case R.id.default_section_button:
                showSectionPicker();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_settings);
        // Kept in a field because the switch callbacks, the labels and the language picker all
        // read and write this same object.
        settings = getApp().getSettings();
        getApp().getEventsLogger().logEvent("open_settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_main, container, false);
        scrollView = view.findViewById(R.id.scroll_view);

        view.findViewById(R.id.edit_profile_button).setOnClickListener(this);
        view.findViewById(R.id.change_password_button).setOnClickListener(this);
        view.findViewById(R.id.connected_accounts_button).setOnClickListener(this);

        Button activityFeedButton = view.findViewById(R.id.activity_feed_button);
        View pushNotificationsButton = view.findViewById(R.id.push_notifications_button);
        activityFeedButton.setOnClickListener(this);
        pushNotificationsButton.setOnClickListener(this);

        view.findViewById(R.id.blocked_accounts_button).setOnClickListener(this);

        Button logoutButton = view.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
        view.findViewById(R.id.challenges_button).setOnClickListener(this);

        view.findViewById(R.id.night_mode_button).setOnClickListener(this);
        view.findViewById(R.id.theme_color_button).setOnClickListener(this);
        View defaultSectionButton = view.findViewById(R.id.default_section_button);
        defaultSectionButton.setOnClickListener(this);

        view.findViewById(R.id.terms_of_use).setOnClickListener(this);

        // Outside the onboarding flow, the account section, the feed, push and default-section
        // rows are hidden, and the logout button is relabeled as a login entry.
        if(!isOnboardingFlow()) {

            view.findViewById(R.id.section_account).setVisibility(View.GONE);

            activityFeedButton.setVisibility(View.GONE);
            pushNotificationsButton.setVisibility(View.GONE);
            logoutButton.setText(R.string.login_have_account);
            defaultSectionButton.setVisibility(View.GONE);
        }

        View subscriptionsButton = view.findViewById(R.id.subscriptions_button);
        View getProButton = view.findViewById(R.id.get_pro_button);

        // The default-section row is also hidden until the challenges level is unlocked.
        if(!getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.PLAY_CHALLENGES)){
            view.findViewById(R.id.default_section_button).setVisibility(View.GONE);
        }

        // Exactly one of the two buttons is visible: subscription management when a subscription
        // has been bought, otherwise the get-pro button.
        subscriptionsButton.setVisibility(getApp().getPurchaseManager().hasPurchasedSubscription() ? View.VISIBLE : View.GONE);
        getProButton.setVisibility(getApp().getPurchaseManager().hasPurchasedSubscription() ? View.GONE : View.VISIBLE);

        subscriptionsButton.setOnClickListener(this);
        getProButton.setOnClickListener(this);
        // A long press on the subscriptions button restores purchases. Returning true consumes the
        // long press, so no click follows it.
        subscriptionsButton.setOnLongClickListener((v) -> {
            restorePurchases();
            return true;
        });

        TextView nightModeSelected = view.findViewById(R.id.night_mode_selected);
        TextView themeColorSelected = view.findViewById(R.id.theme_color_selected);
        // The night-mode label uses the same indexOfNightMode position as the picker, so both show
        // the same row.
        nightModeSelected.setText(getResources().getStringArray(R.array.night_mode_names)
                [indexOfNightMode(getApp().getSettings().getNightMode())]);
        // A throwaway ThemeAdapter only maps the stored theme name to its list position, falling
        // back to 0 for unknown names. R.array.theme_color_names must list the themes in the
        // adapter's order.
        themeColorSelected.setText(getResources().getStringArray(R.array.theme_color_names)
                [new ThemeAdapter().indexOfTheme(settings.getThemeName())]);
        defaultSectionView = view.findViewById(R.id.default_section_selected);
        updateSectionLabel();

        // Reapplies the offset saved before the last restart.
        scrollView.setScrollY(scrollY);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView languageInfo = view.findViewById(R.id.current_language);
        languageInfo.setText(settings.getLanguage());
        // The displayed label is the name at the stored code's index in languageCodes.
        languageInfo.setText(languageNames[indexOfValue(languageCodes, settings.getLanguage())]);

        soundSwitch = view.findViewById(R.id.settings_sound);
        locationSwitch = view.findViewById(R.id.settings_location);
        View languageView = view.findViewById(R.id.language_layout);
        soundSwitch.setOnCheckedChangeListener(this);
        locationSwitch.setOnCheckedChangeListener(this);

        // The language row is shown only when localization is enabled, the screen is in the
        // onboarding flow, all levels are unlocked and the language is not locked.
        boolean showLanguageSettings = getApp().isLocalizationEnabled() && isOnboardingFlow() &&
                   getApp().getLessonProgressManager().areAllLevelsUnlocked() && !getApp().getSettings().isLanguageLocked();
        languageView.setVisibility(showLanguageSettings ? View.VISIBLE : View.GONE);
        // The listeners are attached before these calls. If a stored value differs from the
        // switch's current state, onCheckedChanged runs, and turning the location switch on that
        // way requests the permission.
        soundSwitch.setChecked(settings.isSoundEnabled());
        locationSwitch.setChecked(settings.isLocationEnabled());

        languageView.setOnClickListener(v -> {
            // The adapter adds a non-selectable footer after the three languages. The checked
            // position is the stored code's index in languageCodes.
            LanguageAdapter languageAdapter = new LanguageAdapter(getActivity(), languageNames, languageFlags);
            PickerDialog.Builder builder = PickerDialog.newBuilder(getContext());
            builder.setTitle(R.string.settings_languages_text);
            builder.setSingleChoice();
            builder.setCheckedItem(indexOfValue(languageCodes, settings.getLanguage()));
            builder.setAdapter(languageAdapter);
            builder.setListener((dialog, which) -> {

                // The chosen position indexes languageCodes. Every service and cache that depends
                // on the language is updated or cleared before applyLocale and the restart. The
                // scroll offset is captured before the restart.
                String lang = languageCodes[which];
                settings.setLanguage(lang);
                getApp().getWebService().forceAuthentication();
                getApp().getAdManager().setLanguage(lang);
                getApp().getAdManager().invalidateCourses(false);
                getApp().getPurchaseManager().refreshSubscriptionConfig(null);

                getApp().getNotifications().clearCache();
                getApp().getAuthCache().clear();
                DifficultyFormatter.clearCache();
                scrollY = scrollView.getScrollY();
                getApp().applyLocale();

                getApp().clearSessionCaches();
                getApp().getMessengerManager().reconnect(getApp().getWebService().isNetworkAvailable());

                getMainActivity().restartActivity();

                // Notification channels exist only from Android 8.0 (API 26). They are recreated
                // with a context localized to the new language, so their names follow the switch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApp().getNotifications().createChannels(ConfigurationHelper
                            .withLocale(getContext(), getApp().getSettings().getLanguage()));
                }
                getApp().getContentCache().refreshPinnedShortcuts();
            });
            builder.create().showDialog(getChildFragmentManager());
        });
    }

    @Override
    public boolean shouldShowToolbar() {
        // This screen shows no toolbar.
        return false;
    }
}
