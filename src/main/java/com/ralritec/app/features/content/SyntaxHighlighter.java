package com.ralritec.app.features.content;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns lexer output into colored StyledTokens using the current palette.
 */
public class SyntaxHighlighter
{
    private CodeLexer lexer;
    private Map<String, Integer> palette;

    public SyntaxHighlighter() {
        lexer = CodeLexer.getInstance();
        // Sets a palette at construction, so highlight never runs with a null palette.
        setTheme(1);
    }

    /**
     * Only style names present in the palette produce tokens.
     */
    private Map<String, Integer> createLightPalette() {
        Map<String, Integer> map = new HashMap();

        map.put("pln", Color.parseColor("#eeeeee")); // Plain
        map.put("str", Color.parseColor("#99cc99")); // String
        map.put("kwd", Color.parseColor("#cc99cc")); // Keyword
        map.put("com", Color.parseColor("#999999")); // Comment
        map.put("typ", Color.parseColor("#6699cc")); // Type
        map.put("lit", Color.parseColor("#f99157")); // Literal
        map.put("pun", Color.parseColor("#cccccc")); // Punctuation
        map.put("tag", Color.parseColor("#f2777a")); // Tag
        map.put("dec", Color.parseColor("#f99157")); // Declaration
        map.put("atn", Color.parseColor("#f99157")); // Attribute name
        map.put("atv", Color.parseColor("#66cccc")); // Attribute value
        map.put("nocode", Color.parseColor("#000000")); // No code
        map.put("opn", Color.parseColor("#cccccc")); // Open
        map.put("clo", Color.parseColor("#cccccc")); // Close
        map.put("var", Color.parseColor("#f2777a")); // Variable
        map.put("fun", Color.parseColor("#6699cc")); // Function

        return map;
    }

    private Map<String, Integer> createDarkPalette() {
        Map<String, Integer> map = new HashMap();

        map.put("pln", Color.parseColor("#4d4d4c")); // Plain
        map.put("str", Color.parseColor("#718c00")); // String
        map.put("kwd", Color.parseColor("#8959a8")); // Keyword
        map.put("com", Color.parseColor("#8e908c")); // Comment
        map.put("typ", Color.parseColor("#4271ae")); // Type
        map.put("lit", Color.parseColor("#004444")); // Literal
        map.put("pun", Color.parseColor("#4d4d4c")); // Punctuation
        map.put("tag", Color.parseColor("#000080")); // Tag
        map.put("dec", Color.parseColor("#333333")); // Declaration
        map.put("atn", Color.parseColor("#008080")); // Attribute name
        map.put("atv", Color.parseColor("#D46C12")); // Attribute value
        map.put("nocode", Color.parseColor("#000000")); // No code
        map.put("opn", Color.parseColor("#4d4d4c")); // Open
        map.put("clo", Color.parseColor("#4d4d4c")); // Close
        map.put("var", Color.parseColor("#c82829")); // Variable
        map.put("fun", Color.parseColor("#4271ae")); // Function

        return map;
    }

    /**
     * Analyze text and return a list of token spans and their respective styling.
     *
     * @param syntax syntax selector
     * @param text input code
     */
    public ArrayList<StyledToken> highlight(String syntax, String text) {
        CodeLexer.TokenCollector collector = new CodeLexer.TokenCollector(0, text);
        lexer.getHandler(syntax, text).decorate(collector);

        // Alternating entries: start position, then style name
        List<Object> raw = collector.getDecorations();
        ArrayList<StyledToken> tokens = new ArrayList<StyledToken>();
        int i = 0;
        int len = raw.size();

        // Each token ends where the next decoration starts, and the last one ends at the text end.
        // A style missing from the palette gives no token but still ends the one before. Example:
        // [0,"kwd",6,"xyz",7,"pln"] on 10 characters gives kwd 0–6 and pln 7–10.
        while (i < len) {
            // Assumes an even number of entries.
            String token = (String) raw.get(i + 1);

            if (palette.containsKey(token)) {
                int end = (i + 2) < len
                        ? ((Integer) raw.get(i + 2)).intValue()
                        : text.length();
                int start = ((Integer) raw.get(i)).intValue();

                tokens.add(new StyledToken(token, start, end, palette.get(token)));
            }
            i = i + 2;
        }
        return tokens;
    }

    /**
     * Set the color palette theme.
     *
     * @param theme theme selector (1 or 2)
     */
    public void setTheme(int theme) {
        // 1 picks createDarkPalette and 2 picks createLightPalette. Any other value keeps the
        // current palette.
        switch (theme) {
            case 1:
                palette = createDarkPalette();
                break;
            case 2:
                palette = createLightPalette();
                break;
        }
    }
}
