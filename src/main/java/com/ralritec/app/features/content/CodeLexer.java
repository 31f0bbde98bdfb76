/*
 * Splits a source snippet into a flat list of style runs for syntax colouring. getHandler picks a
 * lexer from the language name or, failing that, from whether the text looks like markup; the
 * caller wraps the text in a TokenCollector and passes it to that handler's decorate. Each handler
 * scans its range once, left to right, calling add at the start of every token, and the collector
 * merges neighbouring runs of one style and drops empty ones. The markup handler passes script and
 * style bodies to the JavaScript and CSS lexers over the same collector, so all positions stay
 * offsets into one string.
 */
package com.ralritec.app.features.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Splits source code into styled runs. A handler is picked by language name and writes its runs
 * into a TokenCollector as alternating start positions and style names: "pln" plain, "kwd"
 * keyword, "typ" type, "str" string, "com" comment, "lit" literal, "pun" punctuation, and for
 * markup "tag", "atn" attribute name, "atv" attribute value and "dec" declaration.
 */
public class CodeLexer
{
    /**
     * Built on the first getInstance call and reused afterwards; every handler keeps its scanning
     * state in locals of decorate, so the shared set can lex any number of texts in turn.
     */
    private static CodeLexer instance;

    /**
     * Keyed by lower-case language name; several names map to one handler object, such as js, ts
     * and json.
     */
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Handler markupHandler;
    private final Handler defaultCodeHandler;

    /**
     * Space-separated word lists that CodeHandler splits into keyword sets; C++ reuses the C list
     * by concatenation.
     */
    private static final String C_KEYWORDS = "auto break case char const continue default do double else enum extern float for goto if inline int long register return short signed sizeof static struct switch typedef union unsigned void volatile while";
    private static final String CPP_KEYWORDS = C_KEYWORDS + " alignas alignof asm bool catch class constexpr const_cast decltype delete dynamic_cast explicit export false friend mutable namespace new noexcept nullptr operator private protected public reinterpret_cast static_assert static_cast template this throw true try typeid typename using virtual wchar_t std cout cin endl string";
    private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const continue default do double else enum extends false final finally float for goto if implements import instanceof int interface long native new null package private protected public return short static strictfp super switch synchronized this throw throws transient true try var void volatile while";
    private static final String CS_KEYWORDS = "abstract as base bool break byte case catch char checked class const continue decimal default delegate do double dynamic else enum event explicit extern false finally fixed float for foreach get goto if implicit in int interface internal is lock long namespace new null object operator out override params private protected public readonly ref return sbyte sealed set short sizeof stackalloc static string struct switch this throw true try typeof uint ulong unchecked unsafe ushort using var virtual void volatile while yield async await";
    private static final String JS_KEYWORDS = "async await break case catch class const continue debugger default delete do else export extends false finally for function if import in instanceof let new null of return static super switch this throw true try typeof undefined var void while with yield NaN Infinity";
    private static final String PY_KEYWORDS = "and as assert async await break class continue def del elif else except exec False finally for from global if import in is lambda None nonlocal not or pass print raise return True try while with yield";
    private static final String RUBY_KEYWORDS = "alias and begin BEGIN break case class def defined? do else elsif end END ensure false for if in module next nil not or puts redo rescue retry return self super then true undef unless until when while yield";
    private static final String PHP_KEYWORDS = "abstract and array as break callable case catch class clone const continue declare default do echo else elseif empty enddeclare endfor endforeach endif endswitch endwhile extends false final finally fn for foreach function global goto if implements include include_once instanceof insteadof interface isset list namespace new null or print private protected public require require_once return static switch throw trait true try unset use var while xor yield";
    private static final String KOTLIN_KEYWORDS = "abstract annotation as break by catch class companion const constructor continue data do else enum false final finally for fun get if import in init inline inner interface internal is lateinit null object open operator out override package private protected public return sealed set super suspend this throw true try typealias val var vararg when where while";
    private static final String SWIFT_KEYWORDS = "as associatedtype break case catch class continue default defer deinit do else enum extension fallthrough false fileprivate for func guard if import in init inout internal is let nil open operator private protocol public repeat rethrows return self Self static struct subscript super switch throw throws true try typealias var where while";
    private static final String GO_KEYWORDS = "break case chan const continue default defer else fallthrough false for func go goto if import interface iota map nil package range return select struct switch true type var";
    private static final String SQL_KEYWORDS = "add all alter and any as asc between by case check column constraint create database default delete desc distinct drop else end exists foreign from full group having in index inner insert into is join key left like limit not null on or order outer primary references right select set table then top truncate union unique update values view when where";
    private static final String R_KEYWORDS = "if else repeat while function for in next break TRUE FALSE NULL Inf NaN NA NA_integer_ NA_real_ NA_character_";

    public static CodeLexer getInstance() {
        if (instance == null) {
            instance = new CodeLexer();
        }
        return instance;
    }

    private CodeLexer() {
        Handler c = new CodeHandler(C_KEYWORDS, false, true, true, false, true);
        Handler cpp = new CodeHandler(CPP_KEYWORDS, false, true, true, false, true);
        Handler java = new CodeHandler(JAVA_KEYWORDS, false, true, false, false, true);
        Handler cs = new CodeHandler(CS_KEYWORDS, false, true, true, false, true);
        Handler js = new CodeHandler(JS_KEYWORDS, false, true, false, false, true);
        Handler py = new CodeHandler(PY_KEYWORDS, true, false, false, true, false);
        Handler rb = new CodeHandler(RUBY_KEYWORDS, true, false, false, false, false);
        Handler php = new CodeHandler(PHP_KEYWORDS, true, true, false, false, false);
        Handler kotlin = new CodeHandler(KOTLIN_KEYWORDS, false, true, false, true, true);
        Handler swift = new CodeHandler(SWIFT_KEYWORDS, false, true, false, true, true);
        Handler go = new CodeHandler(GO_KEYWORDS, false, true, false, false, true);
        Handler sql = new CodeHandler(SQL_KEYWORDS, false, false, false, false, false).caseInsensitive().sqlComments();
        Handler r = new CodeHandler(R_KEYWORDS, true, false, false, false, false);
        Handler css = new CssHandler();
        // The markup handler receives the JavaScript and CSS handlers for the bodies of script and
        // style elements.
        markupHandler = new MarkupHandler(js, css);
        // The fallback accepts the union of Java, Python and JavaScript keywords and both comment
        // styles; without the preprocessor flag, a # starts a comment running to the line end.
        defaultCodeHandler = new CodeHandler(JAVA_KEYWORDS + " " + PY_KEYWORDS + " " + JS_KEYWORDS, true, true, false, true, true);

        register(c, "c", "h");
        register(cpp, "cpp", "c++", "cc", "cxx", "hpp");
        register(java, "java");
        register(cs, "cs", "c#", "csharp");
        register(js, "js", "javascript", "node", "nodejs", "ts", "typescript", "json");
        register(py, "py", "python", "py3", "python3");
        register(rb, "rb", "ruby");
        register(php, "php");
        register(kotlin, "kt", "kotlin");
        register(swift, "swift");
        register(go, "go");
        register(sql, "sql");
        register(r, "r");
        register(css, "css");
        register(markupHandler, "html", "htm", "xml", "xhtml", "web", "svg");
    }

    /**
     * A name registered twice keeps the later handler; names must be lower case because getHandler
     * lowercases before its lookup.
     */
    private void register(Handler handler, String... names) {
        for (String name : names) {
            handlers.put(name, handler);
        }
    }

    /**
     * Unknown or missing languages get the markup handler when the text starts with '<', and a
     * general code handler otherwise.
     */
    public Handler getHandler(String syntax, String text) {
        // Lowercasing with Locale.ROOT lets "JAVA" find "java" whatever the device locale.
        Handler handler = syntax != null ? handlers.get(syntax.toLowerCase(Locale.ROOT)) : null;
        if (handler != null) {
            return handler;
        }
        // Leading whitespace is trimmed first, so "  <div>" with an unknown syntax still goes to
        // the markup handler.
        if (text != null && text.trim().startsWith("<")) {
            return markupHandler;
        }
        return defaultCodeHandler;
    }

    /**
     * Receives the runs of one source text. Positions are offsets into the source plus basePos.
     * A run with the same style as the one before it extends that run.
     */
    public static class TokenCollector
    {
        /**
         * Added to every offset, so runs from this source can be placed at a later position in a
         * longer text.
         */
        private final int basePos;
        private final String source;
        /**
         * Alternates an Integer position and a String style: [0, "kwd", 6, "pln"] is a keyword
         * from 0 up to 6, then plain text.
         */
        private final List<Object> decorations = new ArrayList<>();

        public TokenCollector(int basePos, String source) {
            this.basePos = basePos;
            // A null source becomes empty, so getSource never returns null and decorating it adds
            // no runs.
            this.source = source != null ? source : "";
        }

        public String getSource() {
            return source;
        }

        public List<Object> getDecorations() {
            return decorations;
        }

        void add(int offset, String style) {
            int pos = basePos + offset;
            int size = decorations.size();
            if (size >= 2) {
                // Same style as the last run: no entry is added and that run continues, so a
                // string of single punctuation characters stays one run.
                if (decorations.get(size - 1).equals(style)) {
                    return;
                }
                if (((Integer) decorations.get(size - 2)) == pos) {
                    // An empty run is replaced by the new one.
                    decorations.remove(size - 1);
                    decorations.remove(size - 2);
                    // Retrying lets the new run merge with the run before the removed one: add(5,
                    // "pln") on [0, "pln", 5, "kwd"] leaves [0, "pln"], while add(5, "str") gives
                    // [0, "pln", 5, "str"].
                    add(offset, style);
                    return;
                }
            }
            decorations.add(pos);
            decorations.add(style);
        }
    }

    public abstract static class Handler
    {
        /**
         * Lexes the whole source from 0; the range form lets the markup handler lex a slice with
         * another handler while positions stay absolute.
         */
        public void decorate(TokenCollector collector) {
            String source = collector.getSource();
            decorate(collector, source, 0, source.length());
        }

        abstract void decorate(TokenCollector collector, String s, int start, int end);
    }

    /**
     * '$' counts as a name character, so $x stays one word.
     */
    private static boolean isIdentStart(char ch) {
        return Character.isLetter(ch) || ch == '_' || ch == '$';
    }

    private static boolean isIdentPart(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }

    private static int skipWhitespace(String s, int i, int end) {
        while (i < end && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Stops before the line break, leaving it for the whitespace branch to style plain.
     */
    private static int lineEnd(String s, int i, int end) {
        while (i < end && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
            i++;
        }
        return i;
    }

    /**
     * Returns the end of the quoted string starting at i. Backslash escapes are skipped. A
     * single-line string also ends at a line break; an unterminated string runs to end.
     */
    private static int stringEnd(String s, int i, int end, String quote, boolean multiline) {
        // For "a\"b" at 0, j visits 1, jumps from the backslash at 2 to 4, finds the quote at 5
        // and returns 6. A jump past end leaves the loop and returns end; escapes are checked
        // before line breaks, so a backslash before a newline keeps a single-line string going.
        int j = i + quote.length();
        while (j < end) {
            char ch = s.charAt(j);
            if (ch == '\\') {
                j += 2;
                continue;
            }
            if (!multiline && (ch == '\n' || ch == '\r')) {
                return j;
            }
            if (s.startsWith(quote, j)) {
                return j + quote.length();
            }
            j++;
        }
        return end;
    }

    private static int numberEnd(String s, int i, int end) {
        // Letters, digits, dots and underscores all belong to the number, so 0xFF, 10L, 1_000 and
        // 10px each form one run.
        int j = i;
        while (j < end) {
            char ch = s.charAt(j);
            if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_') {
                // An exponent sign belongs to the number, as in 1e-5.
                if ((ch == 'e' || ch == 'E') && j + 1 < end && (s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+')
                        && !s.startsWith("0x", i) && !s.startsWith("0X", i)) {
                    // The e and its sign are taken together. Hex numbers are excluded because e is
                    // a hex digit there: 0x1e-5 ends after 0x1e and the minus becomes punctuation.
                    j += 2;
                    continue;
                }
                j++;
            } else {
                break;
            }
        }
        return j;
    }

    /**
     * General lexer for C-like and scripting languages.
     */
    private static class CodeHandler extends Handler
    {
        private final Set<String> keywords;
        private final boolean hashComments;
        private final boolean slashComments;
        private final boolean preprocessor;
        private final boolean tripleQuotes;
        private final boolean types;
        /**
         * Not final because the builder methods set them after construction.
         */
        private boolean caseInsensitive;
        private boolean sqlComments;

        CodeHandler(String keywords, boolean hashComments, boolean slashComments, boolean preprocessor,
                    boolean tripleQuotes, boolean types) {
            // Words repeated across concatenated lists, as in the fallback handler, collapse into
            // one set entry.
            this.keywords = new HashSet<>(Arrays.asList(keywords.split(" ")));
            this.hashComments = hashComments;
            this.slashComments = slashComments;
            this.preprocessor = preprocessor;
            this.tripleQuotes = tripleQuotes;
            this.types = types;
        }

        CodeHandler sqlComments() {
            sqlComments = true;
            return this;
        }

        /**
         * Rebuilds the set in lower case; decorate lowers its lookup key too, so keyword matching
         * ignores case.
         */
        CodeHandler caseInsensitive() {
            caseInsensitive = true;
            Set<String> lower = new HashSet<>();
            for (String keyword : keywords) {
                lower.add(keyword.toLowerCase(Locale.ROOT));
            }
            keywords.clear();
            keywords.addAll(lower);
            return this;
        }

        @Override
        void decorate(TokenCollector c, String s, int start, int end) {
            int i = start;
            // A preprocessor include is followed by a header name in angle brackets.
            boolean afterInclude = false;
            while (i < end) {
                char ch = s.charAt(i);
                int j;
                // Whitespace is handled before afterInclude is cleared, so the flag survives the
                // space in #include <stdio.h>.
                if (Character.isWhitespace(ch)) {
                    c.add(i, "pln");
                    i = skipWhitespace(s, i, end);
                    continue;
                }
                // The header name runs to the first '>' only if it lies on the same line;
                // otherwise the '<' falls through and becomes punctuation.
                if (afterInclude && ch == '<') {
                    j = s.indexOf('>', i);
                    int eol = lineEnd(s, i, end);
                    if (j >= 0 && j < eol) {
                        c.add(i, "str");
                        i = j + 1;
                        afterInclude = false;
                        continue;
                    }
                }
                afterInclude = false;
                if (slashComments && s.startsWith("//", i)) {
                    c.add(i, "com");
                    i = lineEnd(s, i, end);
                } else if ((slashComments || sqlComments) && s.startsWith("/*", i)) {
                    c.add(i, "com");
                    j = s.indexOf("*/", i + 2);
                    // An unclosed comment, or one closing beyond end, runs to end.
                    i = j < 0 || j + 2 > end ? end : j + 2;
                } else if (sqlComments && s.startsWith("--", i)) {
                    c.add(i, "com");
                    i = lineEnd(s, i, end);
                } else if (ch == '#' && preprocessor) {
                    c.add(i, "com");
                    j = i + 1;
                    while (j < end && isIdentPart(s.charAt(j))) {
                        j++;
                    }
                    afterInclude = s.startsWith("#include", i) || s.startsWith("#import", i);
                    i = j;
                } else if (ch == '#' && hashComments) {
                    c.add(i, "com");
                    i = lineEnd(s, i, end);
                } else if (tripleQuotes && (s.startsWith("\"\"\"", i) || s.startsWith("'''", i))) {
                    c.add(i, "str");
                    // The opening three characters serve as the closing delimiter, so ''' and """
                    // each close only themselves.
                    i = stringEnd(s, i, end, s.substring(i, i + 3), true);
                } else if (ch == '"' || ch == '\'' || ch == '`') {
                    c.add(i, "str");
                    // Backtick strings may span lines; single and double quotes stop at a line
                    // break.
                    i = stringEnd(s, i, end, String.valueOf(ch), ch == '`');
                } else if (Character.isDigit(ch) || (ch == '.' && i + 1 < end && Character.isDigit(s.charAt(i + 1)))) {
                    c.add(i, "lit");
                    i = numberEnd(s, i, end);
                } else if (isIdentStart(ch) || (ch == '@' && i + 1 < end && isIdentStart(s.charAt(i + 1)))) {
                    j = i + 1;
                    while (j < end && isIdentPart(s.charAt(j))) {
                        j++;
                    }
                    String word = s.substring(i, j);
                    // The keyword lookup uses the lowered key when case-insensitive, while the
                    // type test uses the word as written.
                    String key = caseInsensitive ? word.toLowerCase(Locale.ROOT) : word;
                    if (ch == '@') {
                        c.add(i, "lit");
                    } else if (keywords.contains(key)) {
                        c.add(i, "kwd");
                    } else if (types && isTypeName(word)) {
                        c.add(i, "typ");
                    } else {
                        c.add(i, "pln");
                    }
                    i = j;
                } else {
                    // Any other character is one punctuation step; add merges consecutive ones
                    // into one run.
                    c.add(i, "pun");
                    i++;
                }
            }
        }

        /**
         * A capitalised name that also holds a lower-case letter, such as String or ArrayList.
         * All-caps constants such as MAX_VALUE stay plain.
         */
        private static boolean isTypeName(String word) {
            // A single capital such as T has no lower-case letter and stays plain; the word is
            // never empty because the caller always takes its first character.
            if (!Character.isUpperCase(word.charAt(0))) {
                return false;
            }
            for (int k = 1; k < word.length(); k++) {
                if (Character.isLowerCase(word.charAt(k))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Style sheets: property names are keywords, values and numbers literals, selectors plain.
     */
    private static class CssHandler extends Handler
    {
        @Override
        void decorate(TokenCollector c, String s, int start, int end) {
            // depth counts open braces; inValue is true between a ':' inside braces and the next
            // ';' or brace. Selectors sit at depth 0, so in a:hover both names stay plain.
            int depth = 0;
            boolean inValue = false;
            int i = start;
            while (i < end) {
                char ch = s.charAt(i);
                int j;
                if (Character.isWhitespace(ch)) {
                    c.add(i, "pln");
                    i = skipWhitespace(s, i, end);
                } else if (s.startsWith("/*", i)) {
                    c.add(i, "com");
                    j = s.indexOf("*/", i + 2);
                    i = j < 0 || j + 2 > end ? end : j + 2;
                } else if (ch == '"' || ch == '\'') {
                    c.add(i, "str");
                    i = stringEnd(s, i, end, String.valueOf(ch), false);
                } else if (ch == '@' || (ch == '#' && inValue)) {
                    c.add(i, ch == '@' ? "kwd" : "lit");
                    j = i + 1;
                    while (j < end && (isIdentPart(s.charAt(j)) || s.charAt(j) == '-')) {
                        j++;
                    }
                    i = j;
                } else if (Character.isDigit(ch) || (ch == '.' && inValue && i + 1 < end && Character.isDigit(s.charAt(i + 1)))) {
                    c.add(i, "lit");
                    j = numberEnd(s, i, end);
                    // Units are already included because numberEnd takes letters, so 10px and 50%
                    // each form one literal.
                    while (j < end && s.charAt(j) == '%') {
                        j++;
                    }
                    i = j;
                } else if (isIdentStart(ch) || ch == '-') {
                    j = i + 1;
                    while (j < end && (isIdentPart(s.charAt(j)) || s.charAt(j) == '-')) {
                        j++;
                    }
                    if (depth > 0 && inValue) {
                        c.add(i, "lit");
                    } else if (depth > 0) {
                        c.add(i, "kwd");
                    } else {
                        c.add(i, "pln");
                    }
                    i = j;
                } else {
                    if (ch == '{') {
                        depth++;
                        inValue = false;
                    } else if (ch == '}') {
                        // A stray closing brace cannot take depth below zero.
                        depth = Math.max(0, depth - 1);
                        inValue = false;
                    } else if (ch == ':' && depth > 0) {
                        inValue = true;
                    } else if (ch == ';') {
                        inValue = false;
                    }
                    c.add(i, "pun");
                    i++;
                }
            }
        }
    }

    /**
     * HTML and XML. The contents of script and style elements go to the script and style
     * handlers.
     */
    private static class MarkupHandler extends Handler
    {
        private final Handler scriptHandler;
        private final Handler styleHandler;

        MarkupHandler(Handler scriptHandler, Handler styleHandler) {
            this.scriptHandler = scriptHandler;
            this.styleHandler = styleHandler;
        }

        @Override
        void decorate(TokenCollector c, String s, int start, int end) {
            int i = start;
            while (i < end) {
                int j;
                // Comments are tested before <!, which would also match <!--; an unclosed comment
                // runs to end.
                if (s.startsWith("<!--", i)) {
                    c.add(i, "com");
                    j = s.indexOf("-->", i + 4);
                    i = j < 0 || j + 3 > end ? end : j + 3;
                } else if (s.startsWith("<!", i) || s.startsWith("<?", i)) {
                    // Declarations such as <!DOCTYPE html> or <?xml ...?> end at the first '>'.
                    c.add(i, "dec");
                    j = s.indexOf('>', i + 2);
                    i = j < 0 || j + 1 > end ? end : j + 1;
                } else if (s.charAt(i) == '<' && i + 1 < end
                        && (Character.isLetter(s.charAt(i + 1)) || s.charAt(i + 1) == '/')) {
                    // A tag needs a letter or '/' right after '<'; a lone '<', as in a < b, falls
                    // to the text branch.
                    i = decorateTag(c, s, i, end);
                } else {
                    c.add(i, "pln");
                    // Searching from i + 1 makes the loop advance even when i itself holds a '<'
                    // that is not a tag.
                    j = s.indexOf('<', i + 1);
                    i = j < 0 || j > end ? end : j;
                }
            }
        }

        private int decorateTag(TokenCollector c, String s, int i, int end) {
            c.add(i, "tag");
            // Names may hold '-' and ':', as in custom or namespaced elements, and are lowered
            // only to recognise script and style.
            boolean closing = s.charAt(i + 1) == '/';
            int j = i + (closing ? 2 : 1);
            int nameStart = j;
            while (j < end && (isIdentPart(s.charAt(j)) || s.charAt(j) == '-' || s.charAt(j) == ':')) {
                j++;
            }
            String name = s.substring(nameStart, j).toLowerCase(Locale.ROOT);
            i = j;
            while (i < end) {
                char ch = s.charAt(i);
                if (Character.isWhitespace(ch)) {
                    c.add(i, "pln");
                    i = skipWhitespace(s, i, end);
                } else if (ch == '>' || s.startsWith("/>", i)) {
                    // Only /> can reach this branch with ch == '/', so selfClosing marks exactly
                    // that case.
                    boolean selfClosing = ch == '/';
                    c.add(i, "tag");
                    i += selfClosing ? 2 : 1;
                    // After an opening script or style tag, the body is lexed by the embedded
                    // handler and scanning resumes at its closing tag, which the outer loop then
                    // treats as an ordinary tag.
                    if (!closing && !selfClosing && (name.equals("script") || name.equals("style"))) {
                        i = decorateEmbedded(c, s, i, end, name);
                    }
                    return i;
                } else if (ch == '=') {
                    c.add(i, "pun");
                    i++;
                    i = skipWhitespace(s, i, end);
                    // Quoted values run to the matching quote even across lines, or to end if left
                    // open; unquoted ones stop at whitespace or '>'.
                    if (i < end) {
                        char q = s.charAt(i);
                        c.add(i, "atv");
                        if (q == '"' || q == '\'') {
                            j = s.indexOf(q, i + 1);
                            i = j < 0 || j + 1 > end ? end : j + 1;
                        } else {
                            while (i < end && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>') {
                                i++;
                            }
                        }
                    }
                } else {
                    // The first character is none of the loop's stop characters, since earlier
                    // branches take those, so an attribute name always advances at least one step.
                    c.add(i, "atn");
                    while (i < end && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '='
                            && s.charAt(i) != '>' && !s.startsWith("/>", i)) {
                        i++;
                    }
                }
            }
            // A tag left open runs to the end of the range.
            return end;
        }

        private int decorateEmbedded(TokenCollector c, String s, int i, int end, String name) {
            // The search is case-insensitive, so </SCRIPT> also ends a script body; a body with no
            // closing tag runs to end.
            int close = s.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
            int contentEnd = close < 0 || close > end ? end : close;
            // An empty body adds no runs.
            if (contentEnd > i) {
                (name.equals("script") ? scriptHandler : styleHandler).decorate(c, s, i, contentEnd);
            }
            return contentEnd;
        }
    }
}
