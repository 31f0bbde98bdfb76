/*
 * Offers word completions and auto-inserted closing text for a code editor reached through
 * EditorHost. requestSuggestions bumps a version counter and, if no pass is running, starts
 * computeSuggestions on a background thread. That pass gathers candidate words from the document
 * text and a per-language string array, reads the word left of the caret, and posts showPopup or
 * hidePopup to the ListView, repeating while the version changed under it. Choosing a list item
 * replaces the word at the caret and then runs handleKeyTyped on it. setHost, attachListView and
 * setListener must have been called first, since those paths use host, listView and listener
 * directly.
 */
package com.ralritec.app.ui.playground;

import android.content.Context;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeAutoComplete implements AdapterView.OnItemClickListener {
    /**
     * Position and size returned by a PopupPositioner; showPopup copies x and y to the ListView's
     * position and width and height into its layout params.
     */
    public static class PopupBounds {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public PopupBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The editor this class reads and edits: caret range, Editable content, and the text size
     * given to the list adapter. A selection start of -1 is treated as having no caret.
     */
    public interface EditorHost {
        float getTextSize();

        void setSelection(int position);

        int getSelectionEnd();

        int getSelectionStart();

        Editable getEditable();
    }

    /**
     * Supplies the popup placement from the measured content width and height; a null result
     * leaves the ListView where it is.
     */
    public interface PopupPositioner {
        PopupBounds computePopupBounds(int width, int height);
    }

    /**
     * Guards running, the version checks and the resourceWords contents between the UI thread and
     * the suggestion thread.
     */
    private final Object lock = new Object();
    /**
     * When false, the next suggestion pass rescans the whole document to rebuild documentWords;
     * invalidateWords clears it and the pass sets it again.
     */
    private boolean wordsCollected;
    /**
     * Candidates searched by prefix: the resource words plus the words scanned from the document,
     * rebuilt only when wordsCollected is false.
     */
    private HashSet<String> documentWords = new HashSet<>();
    /**
     * Words from the autocomplete_words_ plus language string array, reloaded on each setLanguage.
     */
    private HashSet<String> resourceWords = new HashSet<>();
    private PopupPositioner listener;
    private EditorHost host;
    private ListView listView;
    private PlaygroundListAdapter adapter;
    /**
     * True while a suggestion thread is alive, so requestSuggestions does not start a second one.
     */
    private boolean running;
    /**
     * HTML tags that get no closing tag when '>' is typed after them.
     */
    private static final List<String> voidTags = Arrays.asList("br", "hr", "img", "input");
    /**
     * Incremented by each requestSuggestions call; a pass posts its result only if the version it
     * started with is still current, otherwise it loops and recomputes.
     */
    private int version = 0;
    private Context context;
    private List<Pattern> ignorePatterns;
    private String language;

    public CodeAutoComplete(Context context, String language) {
        this.context = context;
        setLanguage(language);
    }

    /**
     * Tells whether c ends a word when scanning in direction dir (-1 leftward, 1 rightward). '<'
     * stops only a non-leftward scan and '>' only a non-rightward one, so "<div" stays one word
     * read leftward from its end and "div>" stays one word read rightward.
     */
    private boolean isWordBoundary(char c, int dir) {
        return Character.isWhitespace(c) || c == '.' || c == ',' ||
                c == ';' || c == ':' || c == '{' || c == '}' || c == '(' || c == ')'
                || (c == '<' && dir != -1)
                || (c == '>' && dir != 1) || c == '[' || c == ']';
    }

    /**
     * A missing resource makes getStringArray throw; the exception is swallowed before
     * resourceWords is cleared, so the previous words stay in place.
     */
    private void loadResourceWords() {
        try {
            String key = "autocomplete_words_" + language;
            int resId = context.getResources().getIdentifier(key, "array", context.getPackageName());
            String[] words = context.getResources().getStringArray(resId);
            synchronized (lock) {
                resourceWords.clear();
                resourceWords.addAll(Arrays.asList(words));
            }
        } catch (Exception err) {
            // do nothing
        }
    }

    /**
     * Fills the ListView through a new adapter and sizes it: height is the padding plus the
     * measured heights of at most the first 7 rows plus the dividers, width the widest of the
     * layout width and those rows. E.g. 3 rows of 40px, 8px total padding and 1px dividers give 8
     * + 120 + 2 = 130. Runs on the UI thread through listView.post.
     */
    private void showPopup(List<String> result, String s) {
        // Resets the height to wrap content before measuring, since an earlier call may have fixed
        // it to the previous bounds.
        listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        adapter = new PlaygroundListAdapter(listView.getContext(), result, s, host.getTextSize());
        listView.setAdapter(adapter);

        listView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int width = params.width;
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        int n = Math.min(adapter.getCount(), 7);
        for (int i = 0; i < n; i++) {
            View view = adapter.getView(i, null, listView);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED);
            height += view.getMeasuredHeight();
            width = Math.max(width, view.getMeasuredWidth());
        }
        height += listView.getDividerHeight() * (adapter.getCount() - 1);

        // With null bounds the ListView keeps its position and width, and its height stays at wrap
        // content.
        PopupBounds bounds = listener.computePopupBounds(width, height);
        if (bounds != null) {
            listView.setX(bounds.x);
            listView.setY(bounds.y);
            params.width = bounds.width;
            params.height = bounds.height;
        }
    }

    /**
     * Body of the background thread. Exits at once if another pass is running; otherwise loops:
     * snapshot version, rebuild documentWords if needed, collect words starting with the text left
     * of the caret, and post only if version has not changed. An exception inside an iteration is
     * swallowed and the loop retries.
     */
    private void computeSuggestions() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }
        while (true) {
            try {
                int v = version;
                EditorHost ch = host;
                Editable text = ch.getEditable();
                if (!wordsCollected) {
                    // Escaped quotes are dropped first so the literal patterns below don't end at
                    // them; then double- and single-quoted literals are removed so their contents
                    // are not offered as words.
                    String editorText = text.toString().replaceAll("\\\\\"", "").replaceAll("\\\\'", "");
                    Pattern dsp = Pattern.compile("\"[^\"]+\"");
                    editorText = dsp.matcher(editorText).replaceAll("");
                    dsp = Pattern.compile("'[^']+'");
                    editorText = dsp.matcher(editorText).replaceAll("");

                    // Strips the comment forms chosen by setLanguage for the current language.
                    for (Pattern pattern : ignorePatterns) {
                        editorText = pattern.matcher(editorText).replaceAll("");
                    }

                    // Default word: an optional $, * or & prefix, then an identifier of at least
                    // two characters, e.g. "$count" or "x1"; a lone "i" is not matched.
                    String wordPattern = "[$*&]?[_a-zA-Z][a-zA-Z0-9_]+\\b";
                    HashSet<String> words = new HashSet<>();
                    switch (language) {
                        // For HTML, identifiers are taken only from script element bodies; the
                        // main pass below then switches to opening-tag names, stored wrapped as
                        // "<name>".
                        case "html":
                            dsp = Pattern.compile("<script[^>]*>(.*)</script>", Pattern.DOTALL);
                            StringBuilder sb = new StringBuilder();
                            Matcher matcher = dsp.matcher(editorText);
                            while (matcher.find()) {
                                sb.append(matcher.group(1));
                            }
                            dsp = Pattern.compile(wordPattern);
                            matcher = dsp.matcher(sb);
                            while (matcher.find()) {
                                words.add(matcher.group());
                            }
                            wordPattern = "<([a-zA-Z][(a-zA-Z0-9-:)]*)[^>/]*>";
                            break;
                        case "css":
                            // Normalises "color :" to "color: " before the main pass.
                            editorText = editorText.replaceAll("\\s+:", ": ");
                            wordPattern = "\\b[a-zA-Z-]+(:)|([;}]?)";
                            break;
                    }
                    dsp = Pattern.compile(wordPattern);
                    Matcher matcher = dsp.matcher(editorText);
                    boolean isHtml = language.equals("html");
                    while (matcher.find()) {
                        if (isHtml) {
                            words.add("<" + matcher.group(1) + ">");
                        } else {
                            words.add(matcher.group());
                        }
                    }

                    Log.i("CED", Arrays.toString(words.toArray()));

                    // Rebuilt in place: cleared, then filled with the resource words and the words
                    // just scanned.
                    documentWords.clear();
                    synchronized (lock) {
                        documentWords.addAll(resourceWords);
                    }
                    documentWords.addAll(words);
                    wordsCollected = true;
                }
                int start;
                String lastWord = null;
                int end = ch.getSelectionStart();
                List<String> result = null;
                // Suggestions are computed only for a collapsed selection; with a range selected
                // or no caret, result stays null and the popup is hidden.
                if (end != -1 && end == ch.getSelectionEnd()) {
                    if (end <= text.length()) {
                        start = end - 1;
                        StringBuilder sb = new StringBuilder();
                        // Walks left from the caret to the first boundary, collecting the partial
                        // word, e.g. "foo.ba" with the caret at the end gives "ba".
                        while (start >= 0) {
                            char c = text.charAt(start);
                            if (isWordBoundary(c, -1)) {
                                break;
                            }
                            sb.insert(0, c);
                            start--;
                        }
                        lastWord = sb.toString().toLowerCase(Locale.ROOT);
                        result = new ArrayList<>();
                        // Needs at least two typed characters; matching is by case-insensitive
                        // prefix and the typed word itself is excluded, so "co" offers "Color" but
                        // a fully typed "color" does not offer it.
                        if (lastWord.length() > 1) {
                            for (String s : documentWords) {
                                String lower = s.toLowerCase(Locale.ROOT);
                                if (lower.startsWith(lastWord) && !lower.equals(lastWord)) {
                                    result.add(s);
                                }
                            }
                        }
                    }
                }
                // A changed version means new requests arrived during this pass, so the loop
                // recomputes instead of posting an outdated list.
                synchronized (lock) {
                    if (v == version) {
                        List<String> finalResult = result;
                        String s = lastWord;
                        listView.post(() -> {
                            if (finalResult != null && !finalResult.isEmpty()) {
                                showPopup(finalResult, s);
                            } else {
                                hidePopup();
                            }
                        });
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
        synchronized (lock) {
            running = false;
        }
    }

    //----- Public methods ------------------------

    public void onKeyTyped(String key) {
        handleKeyTyped(key, false);
    }

    /**
     * Inserts companion text for a key: closing brackets and quotes, four spaces for Tab,
     * indentation after a newline, ';' after a CSS colon, a closing tag after an HTML opening tag.
     * With newLine false the key is taken as already in the text, only the extra text is inserted
     * and the caret stays before it; with newLine true the key is inserted too and the caret lands
     * after it. Keys with nothing to add return without editing.
     */
    public void handleKeyTyped(String key, boolean newLine) {
        String text = key;
        int start = host.getSelectionStart();
        if (start == -1 && start != host.getSelectionEnd()) {
            return;
        }
        int pos = newLine ? start + key.length() : start;
        if (!newLine) {
            text = "";
        }
        switch (key) {
            case "Tab":
                // Tab always inserts four spaces and moves the caret past them, whatever newLine
                // says.
                pos = start + 4;
                text = "    ";
                break;

            case "{":
                text += "}";
                break;

            case "(":
                text += ")";
                break;

            case "[":
                text += "]";
                break;

            case "'":
            case "\"":
                text += key;
                break;

            // The checks below read start-2 and start as the characters either side of a newline
            // at start-1, one already in the text.
            case "\n":
                Editable editable = host.getEditable();
                int previousStart = 0;
                // Finds the newline that begins the line before the caret's line, so its leading
                // spaces can be counted.
                if (start > 1) {
                    String prevSection = editable.subSequence(0, start - 1).toString();
                    int lastNewLine = prevSection.lastIndexOf('\n');
                    if (lastNewLine != -1) {
                        previousStart = lastNewLine;
                    }
                }
                // Only when the caret is not at the very end: copies the previous line's leading
                // spaces, and between "{" and "}", "(" and ")", or in HTML ">" and "<", adds an
                // extra indented line and moves the closer to its own line. E.g. in "a\n  x{\n}"
                // with the caret before "}", inserts six spaces, a newline and two spaces, leaving
                // the caret after the six.
                if (start > 1 && start < editable.length()) {
                    int count = 0;
                    for (int i = previousStart + 1; i < editable.length() && editable.charAt(i) == ' '; i++) {
                        count++;
                    }
                    text += StringUtils.blankString(count);
                    pos += count;
                    char c1 = editable.charAt(start - 2);
                    char c2 = editable.charAt(start);
                    if ((c1 == '{' && c2 == '}') || (c1 == '(' && c2 == ')') ||
                            (language.equals("html") && c1 == '>' && c2 == '<')) {
                        text += StringUtils.blankString(4) + '\n' + StringUtils.blankString(count);
                        pos += 4;
                    }
                }
                break;

            default:
                int count = 0;
                // In CSS a key ending in ':' gets ';' inserted after the caret.
                if (language.equals("css") && key.endsWith(":")) {
                    text += ";";
                } else if (language.equals("html") && key.endsWith(">")) {
                    // Takes up to 100 characters before the caret (plus the key when it is not in
                    // the text yet) and tests the part from the last '<' as a complete opening
                    // tag, e.g. "<div class=x>" gets "</div>". Forms with '/' such as "<br/>"
                    // don't match, and void tags match but get no closing tag.
                    String tag = host.getEditable().subSequence(Math.max(0, start - 100), start).toString() + (newLine ? key : "");
                    int i1 = tag.lastIndexOf('<');
                    if (i1 != -1 && i1 < tag.length() - 1) {
                        tag = tag.substring(i1);
                        Pattern dsp = Pattern.compile("^<([a-zA-Z][(a-zA-Z0-9-:)]*)[^>/]*>$");
                        Matcher matcher = dsp.matcher(tag);
                        if (matcher.find()) {
                            count++;
                            String g = matcher.group(1);
                            if (!StringUtils.isBlank(g) && !voidTags.contains(g)) {
                                text += "</" + g + ">";
                            }
                        }
                    }
                    // With no tag matched and the key already in the text, there is nothing to
                    // insert.
                    if (count == 0 && !newLine) {
                        return;
                    }
                } else if (!newLine) {
                    return;
                }
                break;
        }
        host.getEditable().insert(start, text);
        host.setSelection(pos);
    }

    public void hidePopup() {
        listView.setVisibility(View.GONE);
    }

    /**
     * Makes the next suggestion pass rebuild documentWords from the current text and resource
     * words.
     */
    public void invalidateWords() {
        wordsCollected = false;
    }

    public void setListener(PopupPositioner listener) {
        this.listener = listener;
    }

    /**
     * Picks the comment patterns stripped before word scanning: '#' line comments not right after
     * a quote for "py", block comments for "css", and block plus '//' line comments for any other
     * language, "html" included. Then reloads resource words; wordsCollected is left as it is.
     */
    public void setLanguage(String language) {
        this.language = language;
        ignorePatterns = new ArrayList<>();
        switch (language) {
            case "py":
                ignorePatterns.add(Pattern.compile("(?<!['\"])#.*$", Pattern.MULTILINE));
                break;

            case "css":
                ignorePatterns.add(Pattern.compile("/\\*.*?\\*/", Pattern.MULTILINE | Pattern.DOTALL));
                break;

            default:
                ignorePatterns.add(Pattern.compile("/\\*.*?\\*/", Pattern.MULTILINE | Pattern.DOTALL));
                ignorePatterns.add(Pattern.compile("//.*$", Pattern.MULTILINE));
                break;
        }
        loadResourceWords();
    }

    /**
     * Also registers this object as the item click handler, so choosing a suggestion reaches
     * onItemClick.
     */
    public void attachListView(ListView listView) {
        this.listView = listView;
        listView.setOnItemClickListener(this);
    }

    public void setHost(EditorHost host) {
        this.host = host;
    }

    /**
     * No new thread starts while one is running; the running pass compares versions before it
     * posts.
     */
    public void requestSuggestions() {
        synchronized (lock) {
            version++;
            if (!running) {
                new Thread(this::computeSuggestions).start();
            }
        }
    }

    //----- AdapterView.OnItemClickListener implementation -----------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Replaces the word around the caret with the chosen suggestion. start is the first
        // character of the word left of the caret, by leftward rules; end is the first rightward
        // boundary at or after the caret, or the text length.
        String s = adapter.getItem(position);
        int cursor = host.getSelectionStart();
        Editable text = host.getEditable();
        int start, end;
        start = end = -1;
        // Find the bounds of the word at the cursor.
        for (int i = cursor - 1; i >= 0; --i) {
            if (isWordBoundary(text.charAt(i), -1)) {
                break;
            }
            start = i;
        }
        if (cursor > 0 && cursor == text.length() &&
                !isWordBoundary(text.charAt(cursor - 1), 1)) {
            end = cursor;
        }
        int i = cursor;
        for (; i <= text.length(); i++) {
            if (i < text.length() && isWordBoundary(text.charAt(i), 1)) {
                break;
            }
            end = i;
        }
        // After the loop i is either at a rightward boundary or one past the text length; only the
        // former replaces end, which otherwise stays at the text length.
        if (i <= text.length()) {
            end = i;
        }
        // Nothing happens when no word precedes the caret. A suggestion ending in a letter or
        // digit gets a trailing space.
        if (start != -1 && end > start) {
            char endChar = s.charAt(s.length() - 1);
            if (Character.isLetterOrDigit(endChar)) {
                s += " ";
            }
            // When the text after the word reaches a '>' before any '<', the suggestion's own '>'
            // is dropped so the existing one is reused, e.g. choosing "<div>" for "<di" in "<di
            // class=x>" gives "<div class=x>".
            if (endChar == '>' && end < text.length()) {
                String section = text.subSequence(end, Math.min(text.length(), end + 100))
                        .toString();
                int i2 = section.indexOf('<');
                int i3 = section.indexOf('>');
                if (i3 != -1 && (i3 < i2 || i2 == -1)) {
                    s = s.substring(0, s.length() - 1);
                }
            }
            text.replace(start, end, s);
            host.setSelection(start + s.length());

            // Lets the inserted text trigger the same companion insertions as typing it, e.g. an
            // HTML "<div>" completion followed by "</div>".
            handleKeyTyped(s, false);
        }
    }

    /**
     * When the character at start is a space on a line of only spaces, at least four, deletes
     * spaces before start so the line length minus one becomes a multiple of four; e.g. six spaces
     * give (6 - 1) % 4 = 1, deleting one. Positions come from text but deletion is applied to the
     * host's editable, so the two must hold the same content.
     */
    public void dedentAt(int start, String text) {
        if (start >= 0 && start < text.length()) {
            char c = text.charAt(start);
            if (c == ' ') {
                int from = text.substring(0, start).lastIndexOf('\n');
                int to = text.indexOf('\n', start);
                String line = text.substring(from + 1, to == -1 ? text.length() : to);
                boolean space = line.length() >= 4;
                if (space) {
                    for (char c1 : line.toCharArray()) {
                        if (c1 != ' ') {
                            space = false;
                            break;
                        }
                    }
                }
                if (space) {
                    int end = (line.length() - 1) % 4;
                    if (end > 0) {
                        int start2 = Math.max(0, start - end);
                        host.getEditable().delete(start2, start);
                    }
                }
            }
        }
    }

}
