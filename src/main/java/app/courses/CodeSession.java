/*
 * Keeps one playground code listing in memory: its sources keyed by asset ("" for the main source,
 * "css", "js"), its owner and its vote and view data. The loadFrom* and loadSample methods choose
 * what to load, and fetch then fills the session from the web service, or from the local database
 * when offline, queuing callers until the result arrives. setAssetSource records text as both
 * current and saved, while setSource changes only the current text, which is how isDirty detects
 * edits. save and compile send the current sources to the service, and subclasses supply the
 * pattern that containsSearchPattern looks for.
 */
package app.courses;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.User;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.room.DatabaseCallback;
import com.ralritec.core.web.CodeResult;
import com.ralritec.core.web.CompileResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.WebService;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CodeSession {

    private WebService service;
    private final AppDatabase database;

    private String language;
    private int codeId;
    private int userId;
    private String public_id;
    private int sampleId;
    /**
     * Current text per key; the main source uses the empty key, and web assets use "css" and "js".
     */
    private Map<String, String> sources;
    /**
     * Text as last loaded or saved, compared against sources by isDirty; only setAssetSource
     * writes it.
     */
    private Map<String, String> savedSources;

    private String name;
    private boolean isPublic;
    private Date createdDate;
    private Date modifiedDate;
    private String userName;
    private String avatarUrl;
    private int vote;
    private int votes;
    private int viewCount;
    private int comments;
    private String badge;

    /**
     * Compared with userId in save: a match with a positive id updates the existing code instead
     * of creating a new one.
     */
    private int currentUserId;
    private boolean loading;
    private boolean loaded;
    private boolean modified;
    private boolean sampleSet;
    /**
     * Listeners waiting on the fetch in flight; each is called once and removed in arrival order.
     */
    private List<Response.Listener<CodeResult>> pendingCallbacks;
    private Map<String, Boolean> headerAdded;
    /**
     * Result of getCombinedHtml, cleared by every source change so the page is rebuilt on next
     * access.
     */
    private String cachedHtml;

    protected CodeSession(WebService service, AppDatabase database) {
        this.service = service;
        this.database = database;
        this.sources = new HashMap<>();
        this.savedSources = new HashMap<>();
        this.pendingCallbacks = new ArrayList<>();
        this.headerAdded = new HashMap<>();
    }

    public abstract Pattern getSearchPattern();

    /**
     * Copies a loaded or saved record into the session through setAssetSource, so the loaded text
     * also becomes the saved baseline; the language is kept when the record has none.
     */
    private void applyCode(Code code) {
        setSourceCode(code.getSourceCode());
        setAssetSource("css", code.getCssCode());
        setAssetSource("js", code.getJsCode());

        codeId = code.getId();
        name = code.getName();
        userId = code.getUserId();
        userName = code.getUserName();
        avatarUrl = code.getAvatarUrl();
        public_id = code.getPublicId();
        vote = code.getVote();
        votes = code.getVotes();
        isPublic = code.isPublic();
        code.getXp();
        code.getLevel();
        code.getAccessLevel();
        comments = code.getComments();
        badge = code.getBadge();
        modifiedDate = code.getModifiedDate();
        createdDate = code.getCreatedDate();
        viewCount = code.getViewCount();
        if (code.getLanguage() != null) {
            language = code.getLanguage();
        }
    }

    /**
     * Example: "<p>x</p>" has neither tag, so it becomes "<html><p>x</p></html>", then
     * "<html><head></head><p>x</p></html>", and i ends at 12, just inside the new head, where the
     * style and script go.
     */
    private String injectAssets(String html, String css, String js) {
        // Inject css/js right before </head>, or create <head> tag if missing
        int i = html.indexOf("</head>");
        if (i == -1) {
            i = html.indexOf("<html>");
            if (i == -1) {
                html = "<html>" + html + "</html>";
                i = 0;
            }
            i += 6; // length of "<html>"
            html = html.substring(0, i) + "<head></head>" + html.substring(i);
            i += 6; // length of "<head>"
        }
        return html.substring(0, i) + "<style id=\"style-from-editor\">" + css + "</style>" + "<script id=\"script-from-editor\">" + js + "</script>" + html.substring(i);
    }

    /**
     * Resets both flags so a later fetch retries, then gives each queued listener a result
     * carrying a ServiceError.
     */
    private void failPendingCallbacks() {
        loaded = false;
        loading = false;
        while (!pendingCallbacks.isEmpty()) {
            CodeResult result = new CodeResult();
            result.setError(new ServiceError());
            pendingCallbacks.get(0).onResponse(result);
            pendingCallbacks.remove(0);
        }
    }

    private String wrapInComment(String language, String s) {
        switch (language) {
            case "rb":
            case "py":
                return "# " + s;
            case "css":
                return "/* " + s + " */";
            case "html":
            case "php":
                return "<!-- " + s + " -->";
            default:
                return "// " + s;
        }
    }

    /**
     * Folds every web asset language into "web"; other values, including null, pass through
     * unchanged.
     */
    public static String normalizeLanguage(String s) {
        if (s != null) {
            switch (s) {
                case "html":
                case "css":
                case "js":
                case "jsx":
                    return "web";
            }
        }
        return s;
    }

    public String getUserName() {
        return userName;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getLanguage() {
        return normalizeLanguage(language);
    }

    public int getVote() {
        return vote;
    }

    public int getVotes() {
        return votes;
    }

    /**
     * Missing parts count as empty strings, so a session with only CSS still yields a full page.
     */
    public String getCombinedHtml() {
        if (cachedHtml != null) {
            return cachedHtml;
        }
        String html = getSourceCode();
        String css = getSource("css");
        String js = getSource("js");
        return cachedHtml = injectAssets(
                html == null ? "" : html,
                css == null ? "" : css,
                js == null ? "" : js);
    }

    /**
     * Dirty when any key exists in only one map or holds different text in each, e.g. after
     * setSource edits "js" or removes "css"; before loading, nothing counts as dirty.
     */
    public boolean isDirty() {
        if (!loaded) {
            return false;
        }
        List<String> keys = new ArrayList<>();
        keys.addAll(savedSources.keySet());
        keys.addAll(sources.keySet());
        for (String key : keys) {
            if (sources.containsKey(key)) {
                if (savedSources.containsKey(key)) {
                    if (sources.get(key).equals(savedSources.get(key))) {
                        continue;
                    }
                }
            }
            return true;
        }
        return false;
    }

    protected void loadFromId(String language, int codeId) {
        this.language = language;
        // Stays loaded only when the same id is requested again, so switching codes forces the
        // next fetch to hit the network or database.
        loaded = loaded && this.codeId == codeId;
        this.codeId = codeId;
        modified = true;
    }

    protected void loadFromPublicId(String language, String public_id) {
        this.language = language;
        loaded = loaded && this.public_id != null && this.public_id.equals(public_id);
        this.public_id = public_id;
        modified = true;
    }

    protected void loadFromSource(String language, String sourceCode, String cssCode, String jsCode) {
        this.language = language;
        setSourceCode(sourceCode);
        if (cssCode != null) {
            setAssetSource("css", cssCode);
        }
        if (jsCode != null) {
            setAssetSource("js", jsCode);
        }
        // Marks the session loaded so fetch answers at once without a request.
        loaded = true;
    }

    protected void loadSample(String language, int sampleId) {
        this.language = language;
        loaded = loaded && this.sampleId == sampleId;
        this.sampleId = sampleId;
        sampleSet = true;
    }

    /**
     * Prepends a "Created by" line to every source via setSource, leaving savedSources untouched,
     * so the session reads as dirty afterwards; the main source uses the session language, and
     * "web" is commented as HTML.
     */
    public void addAttributionComments() {
        String comment = "Created by " + userName;
        for (String key : sources.keySet()) {
            String commentLanguage;
            if (StringUtils.isBlank(key)) {
                commentLanguage = language;
            } else {
                commentLanguage = key;
            }
            if (commentLanguage.equals("web")) {
                commentLanguage = "html";
            }
            setSource(key, wrapInComment(commentLanguage, comment) + "\r\n\r\n" + getSource(key));
            headerAdded.put(key, true);
        }
    }

    /**
     * Keys never given a header, or cleared by clearHeaderFlag, report false.
     */
    public boolean hasHeader(String key) {
        if (headerAdded.containsKey(key)) {
            return headerAdded.get(key);
        }
        return false;
    }

    /**
     * Checks only the main source, after stripping comments with getCommentPatterns so that
     * commented-out code cannot satisfy the pattern.
     */
    public boolean containsSearchPattern() {
        Pattern pattern = getSearchPattern();
        if (pattern == null) {
            return false;
        }
        String code = getSourceCode();
        if (code == null) {
            return false;
        }
        for (Pattern commentsPattern : getCommentPatterns()) {
            code = commentsPattern.matcher(code).replaceAll("");
        }
        Matcher matcher = pattern.matcher(code);
        return matcher.find();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isSampleSet() {
        return sampleSet;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * A loaded session answers at once with an empty result; otherwise the callback is queued, and
     * while a request is already running no second one is started.
     */
    public void fetch(final Response.Listener<CodeResult> callback) {
        if (loaded) {
            if (callback != null) {
                callback.onResponse(new CodeResult());
            }
            return;
        }
        if (callback != null) {
            pendingCallbacks.add(callback);
        }
        if (loading) {
            return;
        }

        loading = true;
        ParamMap params = ParamMap.create();
        final String url;
        // A public id takes priority, then a positive codeId; with neither, the sample id is sent
        // to the sample endpoint.
        if (public_id != null) {
            params.put("publicId", public_id);
            url = "Playground/GetCode";
        }
        else if (codeId > 0) {
            params.put("id", codeId);
            url = "Playground/GetCode";
        }
        else {
            params.put("id", sampleId);
            url = "Playground/GetCodeSample";
        }

        if (!service.isNetworkAvailable()) {
            // Offline, only codes without a public id are tried in the database, which is looked
            // up by codeId even when a sample was requested.
            if (public_id == null) {
                database.loadCodeById(codeId, new DatabaseCallback() {
                    @Override
                    public void onError() {
                        // Database callbacks are answered on the main thread through the main
                        // looper's Handler.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            failPendingCallbacks();
                        });
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        // The session state is updated before the callbacks are posted, so a
                        // listener sees loaded data when it runs.
                        applyCode((Code) obj);
                        loaded = true;
                        loading = false;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            while (!pendingCallbacks.isEmpty()) {
                                CodeResult result = new CodeResult();
                                pendingCallbacks.get(0).onResponse(result);
                                pendingCallbacks.remove(0);
                            }
                        });
                    }
                });
            }
            else {
                failPendingCallbacks();
            }
        }
        else {
            // Every queued listener receives the same result, successful or not. loading stays
            // true until the loop ends, so a fetch called from inside a listener joins the queue
            // and is answered by this same loop.
            service.request(CodeResult.class, url, params, result -> {
                if (result.isSuccessful()) {
                    applyCode(result.getCode());
                    loaded = true;
                }
                while (!pendingCallbacks.isEmpty()) {
                    pendingCallbacks.get(0).onResponse(result);
                    pendingCallbacks.remove(0);
                }
                loading = false;
            });
        }
    }

    public void clearHeaderFlag(String key) {
        headerAdded.remove(key);
    }

    public void save(final Response.Listener<CodeResult> callback) {
        ParamMap params = ParamMap.create()
                .add("name", name)
                .add("language", getLanguage())
                .add("isPublic", isPublic);
        // A positive userId equal to the current user means an existing code owned by this user is
        // updated; otherwise the service creates a new one.
        if (userId == currentUserId && userId > 0) {
            // this isn't a new code - we'll update it
            params.add("id", codeId);
        }
        for (Map.Entry<String, String> e : sources.entrySet()) {
            // Each key gets the suffix "code", so the main source goes as "code" and the assets as
            // "csscode" and "jscode".
            params.put(e.getKey() + "code", e.getValue());
        }
        service.request(CodeResult.class, "Playground/SaveCode", params, result -> {
            if (result.isSuccessful()) {
                modified = true;
                Code code = result.getCode();
                codeId = code.getId();
                userId = code.getUserId();
                public_id = code.getPublicId();
                modifiedDate = new Date();
                // Storing the returned text through setAssetSource makes it the new saved
                // baseline, so isDirty is false afterwards.
                setSourceCode(code.getSourceCode());
                setAssetSource("css", code.getCssCode());
                setAssetSource("js", code.getJsCode());
            }
            // The callback runs on failure too, so it must be non-null.
            callback.onResponse(result);
        });
    }

    /**
     * Clears identity and counters so the next save creates a new code; sources, name and loaded
     * state are kept.
     */
    public void reset() {
        codeId = 0;
        userId = 0;
        sampleId = 0;
        public_id = null;
        vote = 0;
        votes = 0;
        comments = 0;
        createdDate = new Date();
        viewCount = 0;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Edits only the current text, so this marks the session dirty; null deletes the key.
     */
    public void setSource(String key, String sourceCode) {
        if (sourceCode == null) {
            sources.remove(key);
        }
        else {
            sources.put(key, sourceCode);
        }
        cachedHtml = null;
    }

    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }

    public void setSourceCode(String sourceCode) {
        setAssetSource("", sourceCode);
    }

    public void compile(final Response.Listener<CompileResult> callback) {
        compile(null, callback);
    }

    /**
     * Tabs become four spaces, and the text is stored as both current and saved; null removes the
     * key from both maps.
     */
    public void setAssetSource(String key, String sourceCode) {
        if (sourceCode == null) {
            savedSources.remove(key);
            sources.remove(key);
        }
        else {
            sourceCode = sourceCode.replace("\t", "    ");
            savedSources.put(key, sourceCode);
            sources.put(key, sourceCode);
        }
        cachedHtml = null;
    }

    /**
     * Web sessions compile the combined page from getCombinedHtml; other languages send only the
     * main source. A null input means no program input.
     */
    public void compile(String input, final Response.Listener<CompileResult> callback) {
        String code;
        if (getLanguage().equals("web")) {
            code = getCombinedHtml();
        }
        else {
            code = getSourceCode();
        }
        ParamMap params = ParamMap.create()
                .add("language", getLanguage())
                .add("code", code)
                .add("input", input);
        service.request(CompileResult.class, "Playground/CompileCode", params, callback);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getBadge() {
        return badge;
    }

    public void setUser(User user) {
        userId = user.getId();
        userName = user.getName();
        avatarUrl = user.getAvatarUrl();
        user.getLevel();
        user.getXp();
        user.getAccessLevel();
        badge = user.getBadge();
    }

    /**
     * Sums characters across all keys, main source and assets alike.
     */
    public int getSourceLength() {
        int total = 0;
        for (String s : sources.values()) {
            total += s.length();
        }
        return total;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getCodeId() {
        return codeId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getComments() {
        return comments;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    /**
     * Switches on the raw language, so "css" keeps its own pattern instead of being folded into
     * "web". Python strips from a # not directly after a quote to the end of the line; CSS strips
     * block comments; everything else strips block and // line comments.
     */
    public List<Pattern> getCommentPatterns() {
        List<Pattern> list = new ArrayList<>();
        switch (getRawLanguage()) {
            case "py":
                list.add(Pattern.compile("(?<!['\"])#.*$", Pattern.MULTILINE));
                break;
            case "css":
                list.add(Pattern.compile("/\\*.*?\\*/", Pattern.MULTILINE | Pattern.DOTALL));
                break;
            default:
                list.add(Pattern.compile("/\\*.*?\\*/", Pattern.MULTILINE | Pattern.DOTALL));
                list.add(Pattern.compile("//.*$", Pattern.MULTILINE));
                break;
        }
        return list;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getSourceCode() {
        return getSource("");
    }

    public String getSource(String key) {
        return sources.get(key);
    }

    public String getRawLanguage() {
        return language;
    }

    /**
     * Counts newlines plus one per source, e.g. "a\nb" and "c" give 3.
     */
    public int getLineCount() {
        int count = 0;
        for (String s : sources.values()) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    count++;
                }
            }
            count++; // the last (or only) line
        }
        return count;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public String getPublicId() {
        return public_id;
    }

    public String getSavedSource(String key) {
        return this.savedSources.get(key);
    }

    public int getUserId() {
        return userId;
    }

}
