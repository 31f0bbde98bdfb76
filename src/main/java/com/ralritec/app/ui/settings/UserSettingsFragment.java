/*
 * Base class for screens of on/off user settings stored on the server. A subclass registers
 * SettingItems in addSettingItems, which runs from onCreate. onViewCreated binds each item to its
 * switch and then loads the current values through GetSettings. Each later toggle is sent alone
 * through UpdateSettings: the local copy is updated first and rolled back if the request fails.
 */
package com.ralritec.app.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.UserSettings;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.SettingsResult;

import java.util.ArrayList;
import java.util.List;

public abstract class UserSettingsFragment extends AppFragment implements CompoundButton.OnCheckedChangeListener {
    private LoadingView loadingView;
    private View settingsContainer;

    private List<SettingItem> settingItems;
    private UserSettings userSettings;

    /**
     * Hides the switches and puts the loading view in mode 1 during the request. On success it
     * stores and applies the settings, then sets mode 0 and shows the container; on failure it
     * sets mode 2. The retry listener calls this method again.
     */
    private void loadSettings(){
        settingsContainer.setVisibility(View.GONE);
        loadingView.setMode(1);

        getApp().getWebService().request(SettingsResult.class, "GetSettings", null,
            result -> {
                if(result.isSuccessful()){
                    // userSettings stays null until the first successful load, so onCheckedChanged
                    // ignores toggles made before then.
                    userSettings = result.getSettings();
                    applySettings(result.getSettings());
                    loadingView.setMode(0);
                    settingsContainer.setVisibility(View.VISIBLE);
                }
                else{
                    loadingView.setMode(2);
                }
        });
    }

    private void applySettings(UserSettings settings){
        for(SettingItem item : settingItems){
            // setChecked fires onCheckedChanged, but the new value already equals userSettings, so
            // no update request is sent.
            item.switchView.setChecked(settings.getSetting(item.key));
            updateItemState(item);
        }
    }

    /**
     * Disables switches whose feature level is still locked. Nothing in this class enables them
     * again.
     */
    private void updateItemState(SettingItem item){
        switch (item.viewId){
            case R.id.settings_feed_codes:
            case R.id.settings_feed_code_comments:
                if(!getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_PLAYGROUND)){
                    item.switchView.setEnabled(false);
                }
                break;
            case R.id.settings_feed_challenges:
                if(!getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.PLAY_CHALLENGES)){
                    item.switchView.setEnabled(false);
                }
                break;
        }
    }

    /**
     * Called once from onCreate. Each item's viewId must name a CompoundButton in the subclass
     * layout.
     */
    protected abstract void addSettingItems(List<SettingItem> items);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingItems = new ArrayList<>();
        addSettingItems(settingItems);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading_view);
        settingsContainer = view.findViewById(R.id.settings_container);
        loadingView.setErrorRes(R.string.error_unknown_text);
        loadingView.setOnRetryListener(() -> loadSettings());

        for(SettingItem item : settingItems){
            item.switchView = view.findViewById(item.viewId);
            item.switchView.setOnCheckedChangeListener(this);
        }

        loadSettings();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        SettingItem item = null;
        for(SettingItem settingItem : settingItems){
            if(settingItem.viewId == viewId){
                item = settingItem;
                break;
            }
        }

        // Returns early for an unknown view id, before settings have loaded, or when the value is
        // unchanged. The last case covers the programmatic setChecked calls made while applying
        // settings and during rollback.
        if(item == null || userSettings == null || userSettings.getSetting(item.key) == isChecked){
            return;
        }

        // apply changes to user settings
        userSettings.setSetting(item.key, isChecked);
        // The key and isChecked are captured for the asynchronous callback.
        String key = item.key;

        getApp().getWebService().request(ServiceResult.class, "UpdateSettings",
                ParamMap.create().add(item.key, isChecked),
                result -> {
                    if(!result.isSuccessful()){
                        // On failure, both the local value and the switch are reverted. The
                        // setChecked call re-enters onCheckedChanged, but the values already match
                        // there, so no second request is sent.
                        userSettings.setSetting(key, !isChecked);
                        buttonView.setChecked(!isChecked);
                    }
                    else{
                        // On success, the cached profile info is cleared. The messenger setting
                        // also enables or disables the messenger manager.
                        getApp().getUserManager().clearCachedAbout();
                        if(PushNotificationsFragment.messengerKey.equals(key)){
                            getApp().getMessengerManager().setEnabled(isChecked);
                        }
                    }
                }
        );
    }

    /**
     * Links the server setting key to the id of its switch. switchView is filled in onViewCreated.
     */
    public static class SettingItem{
        public String key;
        int viewId;
        CompoundButton switchView;

        public SettingItem(int resId, String settingKey){
            viewId = resId;
            key = settingKey;
        }
    }
}
