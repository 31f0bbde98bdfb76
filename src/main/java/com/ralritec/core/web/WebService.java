package com.ralritec.core.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.ralritec.R;
import com.ralritec.core.models.Device;
import com.ralritec.core.models.User;

import app.courses.AppSettings;
import app.courses.CurrentUser;
import app.courses.StorageHelper;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's web layer. Every call is a POST of the ParamMap as a JSON object (or of raw bytes
 * for uploads) to {@code <service_host><action>}; the answer is the JSON object the result class
 * reads, parsed with {@link #getGson()}. Requests carry the client id and the session id as
 * headers. The session comes from the "Authenticate" action, which runs before the first request
 * and again when the server reports the session expired; it logs the stored user back in with the
 * stored password hash. Listeners run on the main thread and always get a result: a failed
 * connection yields one whose error is {@link ServiceError#NO_CONNECTION}.
 */
public class WebService {
    private static final String HEADER_CLIENT_ID = "X-Client-Id";
    private static final String HEADER_SESSION_ID = "X-Session-Id";
    private static final String KEY_SESSION_ID = "web_session_id";
    private static final String JSON_TYPE = "application/json";
    private static final int TIMEOUT_MS = 30000;

    private static final Map<Type, Object> typeAdapters = new LinkedHashMap<>();

    private final Context context;
    private final StorageHelper storage;
    private final AppSettings settings;
    private final String clientId;
    private final String clientSecret;
    private final String host;
    private final Gson gson;
    private final Device device;
    private final RequestQueue queue;
    private final List<Call<?>> pendingCalls = new ArrayList<>();
    private String sessionId;
    private boolean authenticating;
    private CurrentUser userManager;
    private CurrentUser.WebSessionHandler sessionHandler;
    private AuthenticationResolver authenticationResolver;

    public WebService(Context context, StorageHelper storage, AppSettings settings, String clientId, String clientSecret) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.storage = storage;
        this.settings = settings;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.host = context.getString(R.string.service_host);
        GsonBuilder builder = new GsonBuilder()
                .setFieldNamingStrategy(new AppFieldNamingPolicy())
                .registerTypeAdapter(Date.class, new UtcDateTypeAdapter());
        for (Map.Entry<Type, Object> adapter : typeAdapters.entrySet()) {
            builder.registerTypeAdapter(adapter.getKey(), adapter.getValue());
        }
        this.gson = builder.create();
        this.device = new Device(this.context);
        this.sessionId = storage.getString2(KEY_SESSION_ID, null);
        this.queue = Volley.newRequestQueue(this.context);
    }

    /**
     * Adds a Gson adapter (serializer, deserializer or TypeAdapter) for type. Only services
     * created afterwards use it.
     */
    public static void registerTypeAdapter(Type type, Object typeAdapter) {
        typeAdapters.put(type, typeAdapter);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable(context);
    }

    public Gson getGson() {
        return gson;
    }

    public Device getDevice() {
        return device;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * The user whose stored credentials re-authenticate expired sessions, and the handler told
     * when the server reports that user changed or logged out.
     */
    public void setUserManager(CurrentUser userManager, CurrentUser.WebSessionHandler sessionHandler) {
        this.userManager = userManager;
        this.sessionHandler = sessionHandler;
    }

    public void setAuthenticationResolver(AuthenticationResolver authenticationResolver) {
        this.authenticationResolver = authenticationResolver;
    }

    /**
     * Sends params (null sends an empty object) as JSON to action. listener may be null.
     */
    public <T extends ServiceResult> void request(Class<T> resultClass, String action, ParamMap params, Response.Listener<T> listener) {
        request(resultClass, action, (Object) params, listener);
    }

    /**
     * Uploads a byte[] body as is (action may carry a query string, e.g.
     * "Profile/UploadPostImage?name=a.png"); any other body is sent as its JSON.
     */
    public <T extends ServiceResult> void request(Class<T> resultClass, String action, Object body, Response.Listener<T> listener) {
        if (body instanceof byte[]) {
            send(new Call<>(resultClass, action, (byte[]) body, "application/octet-stream", listener));
        } else {
            byte[] json = gson.toJson(body != null ? body : ParamMap.create()).getBytes(StandardCharsets.UTF_8);
            send(new Call<>(resultClass, action, json, JSON_TYPE + "; charset=utf-8", listener));
        }
    }

    /**
     * An instance of resultClass that failed with ServiceError.UNKNOWN.
     */
    public <T extends ServiceResult> T createError(Class<T> resultClass) {
        return createError(resultClass, ServiceError.UNKNOWN);
    }

    /**
     * Starts a new session for the current user now, e.g. after the language changed.
     */
    public void forceAuthentication() {
        synchronized (this) {
            if (authenticating) {
                return;
            }
            authenticating = true;
        }
        authenticate(null, null);
    }

    /**
     * Logs in with a session another app of ours handed over. listener may be null.
     */
    public void forceAuthentication(String externalSessionId, Response.Listener<AuthenticationResult> listener) {
        synchronized (this) {
            authenticating = true;
        }
        authenticate(externalSessionId, listener);
    }

    /**
     * Drops the session, so the next request authenticates anew.
     */
    public synchronized void abandonSession() {
        setSessionId(null);
    }

    /**
     * Fetches the bearer token of the REST (Retrofit) services for a logged-in user and stores it
     * in user; a logged-out user's token is cleared.
     */
    public void authenticateViaMessenger(CurrentUser user) {
        if (!user.isLoggedIn()) {
            user.clearAuthToken();
            return;
        }
        request(AuthResult.class, "GetMessengerAccessToken", null, result -> {
            if (result.isSuccessful() && result.getAccessToken() != null) {
                user.setAuthToken(result.getAccessToken());
            }
        });
    }

    private <T extends ServiceResult> T createError(Class<T> resultClass, ServiceError error) {
        // Gson builds any result class, including ones without a no-argument constructor.
        T result = gson.fromJson("{}", resultClass);
        result.setError(error);
        return result;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        storage.setString(KEY_SESSION_ID, sessionId);
    }

    private void send(Call<?> call) {
        String session;
        synchronized (this) {
            if (sessionId == null || authenticating) {
                pendingCalls.add(call);
                if (authenticating) {
                    return;
                }
                authenticating = true;
                session = null;
            } else {
                session = sessionId;
            }
        }
        if (session == null) {
            authenticate(null, null);
        } else {
            enqueue(call, session);
        }
    }

    /**
     * Callers set authenticating first. The current session goes along in its header, so the
     * server can carry its user over; an external session id logs in that session's user;
     * otherwise a stored password hash logs the current user in again.
     */
    private void authenticate(String externalSessionId, Response.Listener<AuthenticationResult> listener) {
        device.setLocale(settings.getLanguage());
        ParamMap params = ParamMap.create()
                .add("clientId", clientId)
                .add("clientSecret", clientSecret)
                .add("device", device);
        boolean withCredentials = false;
        if (externalSessionId != null) {
            params.add("sessionId", externalSessionId);
        } else if (userManager != null && userManager.isLoggedIn() && sessionHandler.getStoredPasswordHash() != null) {
            params.add("userId", userManager.getUserId())
                    .add("email", userManager.getEmail())
                    .add("password", sessionHandler.getStoredPasswordHash());
            withCredentials = true;
        }
        final boolean credentialsSent = withCredentials;
        String session;
        synchronized (this) {
            session = sessionId;
        }
        byte[] body = gson.toJson(params).getBytes(StandardCharsets.UTF_8);
        enqueue(new Call<>(AuthenticationResult.class, "Authenticate", body, JSON_TYPE + "; charset=utf-8",
                result -> onAuthenticated(result, credentialsSent, listener)), session);
    }

    private void onAuthenticated(AuthenticationResult result, boolean credentialsSent, Response.Listener<AuthenticationResult> listener) {
        List<Call<?>> calls;
        String session;
        synchronized (this) {
            authenticating = false;
            if (result.getSessionId() != null) {
                setSessionId(result.getSessionId());
            }
            session = sessionId;
            calls = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }
        // The server's user replaces the local one; a session without a user ends a local login.
        if (result.isSuccessful() && sessionHandler != null) {
            User user = result.getUser();
            if (user != null) {
                sessionHandler.onUserUpdated(user);
            } else if (userManager.isLoggedIn()) {
                sessionHandler.onLogout();
            }
        }
        // Waiting requests go out with whatever session there is (a rejected login still gets an
        // anonymous one); without a session they fail with the authentication error.
        for (Call<?> call : calls) {
            if (session != null) {
                enqueue(call, session);
            } else {
                call.fail(result.getError() != null ? result.getError() : ServiceError.UNKNOWN);
            }
        }
        ServiceError error = result.getError();
        if (credentialsSent && error != null && error.isOperationFault() && authenticationResolver != null) {
            authenticationResolver.resolve(result, code -> {
                if (code == 0) {
                    if (userManager.isLoggedIn()) {
                        sessionHandler.onLogout();
                    }
                } else {
                    forceAuthentication();
                }
            });
        }
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    private <T extends ServiceResult> void enqueue(Call<T> call, String session) {
        ServiceRequest<T> request = new ServiceRequest<>(call, session);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Runs on the main thread. A session the server no longer knows is renewed and the call sent
     * once more; an authentication result's session replaces the current one.
     */
    private <T extends ServiceResult> void onResult(Call<T> call, String session, T result) {
        ServiceError error = result.getError();
        if (error != null && error.getCode() == ServiceError.CODE_SESSION_EXPIRED && session != null && !call.retried) {
            call.retried = true;
            synchronized (this) {
                if (session.equals(sessionId)) {
                    setSessionId(null);
                }
            }
            if ("Authenticate".equals(call.action)) {
                enqueue(call, null);
            } else {
                send(call);
            }
            return;
        }
        if (result instanceof AuthenticationResult && ((AuthenticationResult) result).getSessionId() != null) {
            synchronized (this) {
                setSessionId(((AuthenticationResult) result).getSessionId());
            }
        }
        call.deliver(result);
    }

    private class Call<T extends ServiceResult> {
        final Class<T> resultClass;
        final String action;
        final byte[] body;
        final String contentType;
        final Response.Listener<T> listener;
        boolean retried;

        Call(Class<T> resultClass, String action, byte[] body, String contentType, Response.Listener<T> listener) {
            this.resultClass = resultClass;
            this.action = action;
            this.body = body;
            this.contentType = contentType;
            this.listener = listener;
        }

        void deliver(T result) {
            if (listener != null) {
                listener.onResponse(result);
            }
        }

        void fail(ServiceError error) {
            deliver(createError(resultClass, error));
        }
    }

    private class ServiceRequest<T extends ServiceResult> extends Request<T> {
        private final Call<T> call;
        private final String session;

        ServiceRequest(Call<T> call, String session) {
            super(Method.POST, host + call.action, null);
            this.call = call;
            this.session = session;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put(HEADER_CLIENT_ID, clientId);
            if (session != null) {
                headers.put(HEADER_SESSION_ID, session);
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return call.contentType;
        }

        @Override
        public byte[] getBody() {
            return call.body;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            HeaderInterceptorHandler.INSTANCE.interceptVolley(response.headers);
            String type = response.headers != null ? response.headers.get("Content-Type") : null;
            if (type == null && response.headers != null) {
                type = response.headers.get("content-type");
            }
            try {
                T result;
                if (BinaryResult.class.isAssignableFrom(call.resultClass) && (type == null || !type.startsWith(JSON_TYPE))) {
                    result = gson.fromJson("{}", call.resultClass);
                    ((BinaryResult) result).setBody(response.data);
                } else {
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    result = gson.fromJson(json, call.resultClass);
                    if (result == null) {
                        result = createError(call.resultClass, ServiceError.UNKNOWN);
                    }
                }
                return Response.success(result, null);
            } catch (JsonParseException | java.io.UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T result) {
            onResult(call, session, result);
        }

        @Override
        public void deliverError(VolleyError error) {
            boolean offline = error instanceof NoConnectionError || error instanceof TimeoutError
                    || (error.networkResponse == null && !(error instanceof ParseError));
            onResult(call, session, createError(call.resultClass, offline ? ServiceError.NO_CONNECTION : ServiceError.UNKNOWN));
        }
    }
}
