package app.bundle;

import android.os.Handler;
import android.os.Looper;

import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests discussion tags for a search query as the user types. Queries are debounced, a repeated
 * query sends nothing, and only the answer to the latest query is delivered to
 * onSuggestionsReady on the main thread.
 */
public abstract class TagSuggester {

    private static final long DEBOUNCE_MILLIS = 300;

    private final WebService webService;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String lastQuery;
    private Runnable pending;

    public TagSuggester(WebService webService) {
        this.webService = webService;
    }

    public abstract void onSuggestionsReady(List<String> suggestions);

    /**
     * A blank query clears the suggestions at once; any other is looked up after a short pause in
     * typing.
     */
    public void onQueryChanged(String query) {
        final String trimmed = query == null ? "" : query.trim();
        if (trimmed.equals(lastQuery)) {
            return;
        }
        lastQuery = trimmed;
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
        if (trimmed.isEmpty()) {
            onSuggestionsReady(new ArrayList<String>());
            return;
        }
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                request(trimmed);
            }
        };
        handler.postDelayed(pending, DEBOUNCE_MILLIS);
    }

    private void request(final String query) {
        webService.request(DiscussionPostResult.class, "Discussion/GetTags", ParamMap.create().add("query", query), result -> {
            if (!query.equals(lastQuery)) {
                return;
            }
            List<String> suggestions = new ArrayList<>();
            if (result.isSuccessful() && result.getTags() != null) {
                suggestions.addAll(result.getTags());
            }
            onSuggestionsReady(suggestions);
        });
    }
}
