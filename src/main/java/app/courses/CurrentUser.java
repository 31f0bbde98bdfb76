/*
 * Holds the signed-in user's identity, pro status and profile in memory, mirrors them into the
 * StorageHelper preferences, and keeps the profile and other profile sections as JSON files. The
 * constructor restores the stored session, migrating a legacy stored user when there is no user
 * id, then registers itself and a WebSessionHandler with the WebService, through which the web
 * layer reads the stored password hash and reports logouts and user updates. Login, registration
 * and account changes go through webService.request; successful responses pass through saveUser or
 * updateUserFields before session listeners get event 0 after logout, 1 after a new login or 2
 * after changed details.
 */
package app.courses;

import android.content.SharedPreferences;

import com.android.volley.Response;
import com.facebook.login.LoginManager;
import com.ralritec.core.models.Achievement;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.User;
import com.ralritec.core.models.profile.Highlights;
import com.ralritec.core.web.AuthenticationResult;
import com.ralritec.core.web.GetUserResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ProfileResult;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;
import com.ralritec.core.web.XAuth;
import com.ralritec.core.web.profile.ProfileItemCounts;
import com.ralritec.core.web.profile.UserDetailsResponse;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CurrentUser {
    private int accessLevel;
    private String avatarUrl;
    private String badge;
    private boolean pro;
    private Date proExpireDate;
    private Date registerDate;
    private int userId;
    private String userName;
    private String userEmail;
    private Profile profile;
    private boolean profileLoading;
    private StorageHelper storage;
    private WebService webService;
    /**
     * Plain lists iterated during notification, so a listener must not add or remove listeners
     * from inside its own callback, or the iteration throws ConcurrentModificationException.
     */
    private ArrayList<SessionListener> sessionListeners = new ArrayList<>();
    private ArrayList<ProfileListener> profileListeners = new ArrayList<>();
    private ArrayList<ProStatusListener> proListeners = new ArrayList<>();
    /**
     * Only one Runnable is kept; setting a new one replaces the previous.
     */
    private Runnable profileChangedListener;

    public interface ProfileListener {
        void onProfileChanged(Profile profile);
    }

    public interface ProStatusListener {
        void onProStatusChanged();
    }

    public interface SessionListener {
        void onSessionChanged(CurrentUser currentUser, int event);

    }


    /**
     * The session is loaded from preferences before this instance is handed to the web service.
     */
    public CurrentUser(WebService webService, StorageHelper storage) {
        this.webService = webService;
        this.storage = storage;
        loadSession();
        webService.setUserManager(this, new WebSessionHandler());
    }

    /**
     * Pro counts as expired only 180000 ms (three minutes) after the stored date, e.g. an expiry
     * at 12:00:00 reads as expired from just after 12:03:00; a null date never expires.
     */
    private boolean isProExpired() {
        return proExpireDate != null
                && new Date(proExpireDate.getTime() + 180000).before(Calendar.getInstance().getTime());
    }

    /**
     * A positive stored id restores every persisted field; a missing id (0) tries the legacy
     * migration and clears the user if it yields nothing, while -1 skips both and leaves the
     * defaults. registerDate is not persisted, so it is only set by saveUser.
     */
    private void loadSession() {
        SharedPreferences prefs = storage.getPrefs();
        int id = prefs.getInt("user_id", 0);
        userId = id;
        if (id > 0) {
            userName = prefs.getString("user_name", "");
            userEmail = prefs.getString("user_email", "");
            avatarUrl = prefs.getString("user_avatar_url", null);
            accessLevel = prefs.getInt("user_access_level", 0);
            badge = prefs.getString("user_badge", null);
            pro = prefs.getBoolean("user_pro", false);
            long proExpire = prefs.getLong("user_pro_expire_date", 0);
            proExpireDate = proExpire != 0 ? new Date(proExpire) : null;
        } else if (id != -1 && !restoreSession()) {
            clearUser();
        }
    }

    /**
     * Migrates the older "user" JSON plus "password" entry into the current keys through saveUser,
     * only when the parsed id is positive and the password is not blank; parse errors are
     * swallowed.
     */
    private boolean restoreSession() {
        SharedPreferences prefs = storage.getPrefs();
        String legacyUser = prefs.getString("user", null);
        if (legacyUser != null) {
            try {
                User user = webService.getGson().fromJson(legacyUser, User.class);
                String legacyPass = prefs.getString("password", null);
                if (user != null && user.getId() > 0 && !StringUtils.isBlank(legacyPass)) {
                    saveUser(user, legacyPass);
                }
            } catch (Exception ignored) {
            }
        }
        // The legacy entry is removed whether or not migration worked, so it is attempted at most
        // once.
        prefs.edit().remove("user").apply();
        // True only if saveUser ran and set a positive id.
        return userId > 0;
    }

    private void notifySessionListeners(int type) {
        Iterator<SessionListener> it = sessionListeners.iterator();
        while (it.hasNext()) {
            it.next().onSessionChanged(this, type);
        }
    }

    /**
     * State is saved and session listeners get event 1 before the caller's listener runs, so the
     * caller already sees the logged-in user; the caller is told about failures too.
     */
    private void handleAuthResult(final Response.Listener<AuthenticationResult> listener, String passwordHash, AuthenticationResult result) {
        if (result.isSuccessful()) {
            saveUser(result.getUser(), passwordHash);
            notifySessionListeners(1);
        }
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    /**
     * In-memory only; preferences and files are wiped separately by clearSession.
     */
    private void clearUser() {
        userId = 0;
        userName = null;
        userEmail = null;
        avatarUrl = null;
        profile = null;
        accessLevel = 0;
        badge = null;
    }

    /**
     * On success the new email, the server's returned name and the given hash are stored through
     * updateUserFields, which also fires event 2.
     */
    private void changeEmail(final String newEmail, String currentEmail, final String passwordHash, final Response.Listener<AuthenticationResult> listener) {
        webService.request(AuthenticationResult.class, "ChangeEmail", ParamMap.create().add("newEmail", newEmail).add("email", currentEmail).add("password", passwordHash), new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                if (result.isSuccessful()) {
                    updateUserFields(newEmail, result.getUser().getName(), passwordHash);
                }
                if (listener != null) {
                    listener.onResponse(result);
                }
            }
        });
    }

    /**
     * Must run before saveUser overwrites the fields, because it compares the incoming user with
     * the current id and pro flag; it fires only when the same user's pro flag flips, so a fresh
     * login (userId 0) never fires it.
     */
    private void notifyProChange(User user) {
        if (userId == user.getId() && pro != user.isPro()) {
            for (ProStatusListener listener : proListeners) {
                listener.onProStatusChanged();
            }
        }
    }

    /**
     * Server user data carries no password, so the stored hash is written back unchanged.
     */
    private void refreshUser(User user) {
        saveUser(user, storage.getString2("user_password_hash", null));
    }

    /**
     * Removes every key saveUser writes plus the pro popup flag and the cached profile file; the
     * about, highlights and counts caches are left to their clearCached methods.
     */
    private void clearSession(boolean logout) {
        SharedPreferences.Editor editor = storage.getPrefs().edit();
        editor.remove("user_id")
                .remove("user_name")
                .remove("user_email")
                .remove("user_badge")
                .remove("user_pro")
                .remove("user_pro_expire_date")
                .remove("user_password_hash")
                .remove("user_has_avatar")
                .remove("user_access_level")
                .remove("user_avatar_url")
                .remove("pro_popup_shown");
        if (logout) {
            editor.putBoolean("user_logged_out", true);
        }
        storage.deleteFile("profile.json");
        editor.apply();
    }

    /**
     * Updates memory and preferences but does not notify session listeners; each caller picks the
     * event itself.
     */
    private void saveUser(User user, String passwordHash) {
        notifyProChange(user);
        userId = user.getId();
        userName = user.getName();
        userEmail = user.getEmail();
        badge = user.getBadge();
        pro = user.isPro();
        proExpireDate = user.getProExpireDate();
        avatarUrl = user.getAvatarUrl();
        accessLevel = user.getAccessLevel();
        registerDate = user.getRegisterDateTime();
        SharedPreferences.Editor editor = storage.getPrefs().edit()
                .putInt("user_id", userId)
                .putString("user_name", userName)
                .putString("user_email", userEmail)
                .putString("user_badge", badge)
                .putBoolean("user_pro", pro);
        Date date = proExpireDate;
        // A missing expiry date is stored as 0, which loadSession reads back as null.
        editor.putLong("user_pro_expire_date", date == null ? 0 : date.getTime())
                .putInt("user_access_level", accessLevel)
                .putString("user_password_hash", passwordHash)
                .putString("user_avatar_url", avatarUrl)
                .remove("user_logged_out")
                .apply();
        // Keeps an already loaded profile consistent with the new name, badge and pro flag and
        // rewrites profile.json.
        if (profile != null) {
            profile.setName(user.getName());
            profile.setBadge(user.getBadge());
            profile.setPro(user.isPro());
            saveProfile();
        }
    }

    /**
     * A null argument keeps the current value, so a name-only change leaves the email and stored
     * hash as they are; listeners always get event 2.
     */
    private void updateUserFields(String email, String name, String passwordHash) {
        if (name != null) {
            userName = name;
        }
        if (email != null) {
            userEmail = email;
        }
        SharedPreferences.Editor edit = storage.getPrefs().edit()
                .putString("user_name", userName)
                .putString("user_email", userEmail);
        if (passwordHash != null) {
            edit.putString("user_password_hash", passwordHash);
        }
        edit.apply();
        notifySessionListeners(2);
    }


    public Profile getProfile() {
        if (profile == null) {
            // Loaded lazily from profile.json; when the file is absent readText gives null, Gson
            // returns null for it, and the file is read again on the next call.
            profile = webService.getGson().fromJson(storage.readText("profile.json"), Profile.class);
        }
        return profile;
    }

    public void fetchProfile(final int targetUserId, final Response.Listener<ProfileResult> listener) {
        webService.request(ProfileResult.class, "Profile/GetProfile", ParamMap.create().add("id", targetUserId), new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult profileResult) {
                // Only a fetch of the signed-in user's own id replaces and caches the profile, so
                // viewing another user's profile leaves it alone; the order is cache, profile
                // listeners, the single Runnable, then the caller's listener.
                if (profileResult.isSuccessful() && targetUserId == userId) {
                    profile = profileResult.getProfile();
                    saveProfile();
                    for (ProfileListener profileListener : profileListeners) {
                        profileListener.onProfileChanged(profile);
                    }
                    if (profileChangedListener != null) {
                        profileChangedListener.run();
                    }
                }
                if (listener != null) {
                    listener.onResponse(profileResult);
                }
            }
        });
    }

    public Date getRegisterDate() {
        return registerDate;
    }

    public boolean hasAuthToken() {
        // An empty token string, as written by clearAuthToken, counts as no token.
        return !storage.getString2("auth_token", "").isEmpty();
    }

    public boolean isProActive() {
        // A pro user past the grace period still counts as active while the network is up, and a
        // profile fetch is started; without network the same user counts as inactive.
        // profileLoading keeps repeated calls from starting more than one fetch until its response
        // arrives.
        if (pro && isProExpired() && webService.isNetworkAvailable()) {
            if (!profileLoading) {
                profileLoading = true;
                fetchProfile(userId, new Response.Listener<ProfileResult>() {
                    @Override
                    public void onResponse(ProfileResult profileResult) {
                        profileLoading = false;
                    }
                });
            }
            return true;
        } else if (pro && !isProExpired()) {
            return true;
        } else {
            return false;
        }
    }

    public void clearCachedAbout() {
        storage.deleteFile("cached_about.json");
    }

    public void clearAuthToken() {
        storage.setString("auth_token", "");
    }

    public void clearCachedHighlights() {
        storage.deleteFile("cached_highlights.json");
    }

    public void clearCachedCounts() {
        storage.deleteFile("cached_counts.json");
    }

    public boolean isLoggedIn() {
        return userId > 0;
    }

    public boolean isAdmin() {
        // Checked on the loaded profile, not the accessLevel field, so this and the other role
        // checks return false until getProfile or fetchProfile has filled it.
        return profile != null && profile.hasAccessLevel(4);
    }

    public boolean hasUnlockedBadge() {
        if (profile != null) {
            List<Achievement> list = profile.badges;
            if (list != null) {
                for (Achievement achievement : list) {
                    // The first achievement with id 103 decides the answer.
                    if (achievement.getId() == 103) {
                        return achievement.isUnlocked();
                    }
                }
            }
        }
        return false;
    }

    public boolean isModerator() {
        return profile != null && profile.hasAccessLevel(2);
    }

    public boolean isStaff() {
        return profile != null && profile.hasAccessLevel(8);
    }

    public void login(final String email, String password, final Response.Listener<AuthenticationResult> listener) {
        // The same hash that is sent is stored on success, which is what getStoredPasswordHash
        // later hands to the web layer.
        final String hashedPassword = XAuth.hashPassword(password);
        webService.request(AuthenticationResult.class, "Login", ParamMap.create().add("email", email).add("password", hashedPassword).add("isExplicit", Boolean.TRUE), new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult authenticationResult) {
                handleAuthResult(listener, hashedPassword, authenticationResult);
            }
        });
    }

    public void loginWithSocial(String service, String accessToken, String accessTokenSecret, final Response.Listener<AuthenticationResult> listener) {
        webService.request(AuthenticationResult.class, "SocialAuthenticationWithAccessToken", ParamMap.create().add("service", service).add("accessToken", accessToken).add("accessTokenSecret", accessTokenSecret), new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                // Social logins have no password, so a null hash is stored.
                handleAuthResult(listener, null, result);
            }
        });
    }

    public void logout() {
        if (isLoggedIn()) {
            // The server call is sent while the session is still in place; local state is cleared
            // right away without waiting, and a failed reply makes the web service abandon its
            // session.
            webService.request(ServiceResult.class, "Logout", null, new Response.Listener<ServiceResult>() {
                @Override
                public void onResponse(ServiceResult result) {
                    if (!result.isSuccessful()) {
                        webService.abandonSession();
                    }
                }
            });

            clearUser();
            notifySessionListeners(0);
        }
        // Runs even when nobody is logged in, marking the user as logged out and also signing out
        // of the Facebook SDK.
        clearSession(true);
        LoginManager.getInstance().logOut();
    }

    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void reloadSession() {
        // Fires event 2 without changing anything, so listeners re-read the current state.
        notifySessionListeners(2);
    }

    public void addProfileListener(ProfileListener listener) {
        profileListeners.add(listener);
    }

    public void addProStatusListener(ProStatusListener listener) {
        proListeners.add(listener);
    }

    /**
     * Runs after the signed-in user's profile was fetched and cached, after the profile listeners.
     */
    public void setOnProfileChangedListener(Runnable listener) {
        profileChangedListener = listener;
    }

    public void register(String email, String name, String password, final Response.Listener<AuthenticationResult> listener) {
        final String hashedPassword = XAuth.hashPassword(password);
        webService.request(AuthenticationResult.class, "Register", ParamMap.create().add("email", email).add("name", name).add("password", hashedPassword), new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult authenticationResult) {
                handleAuthResult(listener, hashedPassword, authenticationResult);
            }
        });
    }

    public void cacheAbout(UserDetailsResponse data) {
        storage.writeText("cached_about.json", webService.getGson().toJson(data));
    }

    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void cacheHighlights(Highlights data) {
        storage.writeText("cached_highlights.json", webService.getGson().toJson(data));
    }

    public void removeProfileListener(ProfileListener listener) {
        profileListeners.remove(listener);
    }

    public void cacheCounts(ProfileItemCounts data) {
        storage.writeText("cached_counts.json", webService.getGson().toJson(data));
    }

    public void changeEmailKeepPassword(String newEmail, Response.Listener<AuthenticationResult> listener) {
        // Sends the current email and the stored hash, so the user need not re-enter a password.
        changeEmail(newEmail, getEmail(), storage.getString2("user_password_hash", null), listener);
    }

    public void saveProfile() {
        storage.writeText("profile.json", webService.getGson().toJson(profile));
    }

    public void changeEmailWithPassword(String newEmail, String currentEmail, String password, Response.Listener<AuthenticationResult> listener) {
        changeEmail(newEmail, currentEmail, XAuth.hashPassword(password), listener);
    }

    public void setAuthToken(String token) {
        // The stored and returned token carries the "Bearer " prefix.
        storage.setString("auth_token", "Bearer " + token);
    }

    public void setAvatarUrl(String avatarUrl) {
        // Changes memory only; neither preferences nor profile.json are written here.
        this.avatarUrl = avatarUrl;
        if (profile != null) {
            profile.setAvatarUrl(avatarUrl);
        }
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void reloadProfile(Response.Listener<ProfileResult> listener) {
        fetchProfile(userId, listener);
    }

    public String getAuthToken() {
        return storage.getString2("auth_token", "");
    }

    public void updateProfile(String email, String name, String password, Response.Listener<ServiceResult> listener) {
        updateProfileFull(email, name, password, null, listener);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void updateProfileFull(final String email, final String name, String password, final String countryCode, final Response.Listener<ServiceResult> listener) {
        // A null password means the password is not changed, and updateUserFields then keeps the
        // stored hash.
        final String hashedPassword = password != null ? XAuth.hashPassword(password) : null;

        WebService webService = this.webService;

        String action = "UpdateProfile";

        ParamMap params = ParamMap.create().add("email", email)
                .add("name", name)
                .add("newPassword", hashedPassword)
                .add("countryCode", countryCode);

        webService.request(ServiceResult.class, action, params, new Response.Listener<ServiceResult>() {

            @Override
            public void onResponse(ServiceResult serviceResult) {
                if (serviceResult.isSuccessful()) {
                    updateUserFields(email, name, hashedPassword);
                    if (getProfile() != null && countryCode != null) {
                        // The country code is set on the in-memory profile only and not written to
                        // profile.json here.
                        getProfile().setCountryCode(countryCode);
                    }
                }
                if (listener != null) {
                    listener.onResponse(serviceResult);
                }
            }
        });
    }

    public String getBadge() {
        return badge;
    }




    public void fetchUser(final Response.Listener<GetUserResult> listener) {
        webService.request(GetUserResult.class, "Profile/GetUser", ParamMap.create().add("id", userId), new Response.Listener<GetUserResult>() {
            @Override
            public void onResponse(GetUserResult result) {
                if (result.isSuccessful()) {
                    // Updates the stored user but fires no session event; the caller's listener
                    // receives the result either way.
                    refreshUser(result.getUser());
                }
                if (listener != null) {
                    listener.onResponse(result);
                }
            }
        });
    }


    public UserDetailsResponse getCachedAbout() {
        // Returns null when the cache file was never written or was cleared; the same holds for
        // the highlights and counts caches.
        String data = storage.readText("cached_about.json");
        if (data != null) {
            return webService.getGson().fromJson(data, UserDetailsResponse.class);
        }
        return null;
    }


    public Highlights getCachedHighlights() {
        String data = storage.readText("cached_highlights.json");
        if (data != null) {
            return webService.getGson().fromJson(data, Highlights.class);
        }
        return null;
    }


    public ProfileItemCounts getCachedCounts() {
        String data = storage.readText("cached_counts.json");
        if (data != null) {
            return webService.getGson().fromJson(data, ProfileItemCounts.class);
        }
        return null;
    }


    public String getEmail() {
        return userEmail;
    }


    public int getUserId() {
        return userId;
    }


    public String getUserName() {
        return userName;
    }


    /**
     * Its constructor is private, so only CurrentUser creates it and passes it to the web service.
     */
    public class WebSessionHandler {
        private WebSessionHandler() {
        }

        public String getStoredPasswordHash() {
            return isLoggedIn() ? storage.getString2("user_password_hash", null) : null;
        }

        /**
         * Same local cleanup as logout, but with no server call and without setting the
         * user_logged_out marker.
         */
        public void onLogout() {
            clearUser();
            clearSession(false);
            notifySessionListeners(0);
        }

        public void onUserUpdated(User user) {
            boolean loggedIn = isLoggedIn();
            refreshUser(user);
            // Event 1 when this update signs a user in, 2 when it refreshes an existing session.
            notifySessionListeners(loggedIn ? 2 : 1);
        }
    }
}
