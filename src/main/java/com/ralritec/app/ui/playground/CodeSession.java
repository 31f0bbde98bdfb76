/*
 * Editor session for the playground that extends the course CodeSession with navigation builders
 * and argument parsing. The static factories put code_id, sample_id, public_id, code_language and
 * flags into a bundle and choose CodeEditorFragment when the settings' editor type for the
 * language is 0, otherwise PlaygroundTabFragment. The constructor reads the same keys back in
 * loadFromBundle and loads by public id, then numeric id, then sample id, else from default or
 * passed-in source. It also exposes comment and vote state and overrides the base search pattern.
 */
package com.ralritec.app.ui.playground;

import android.content.Context;
import android.os.Bundle;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;
import com.ralritec.core.models.Votable;

import app.bundle.BundleBuilder;
import app.bundle.StringUtils;

import java.util.regex.Pattern;

public class CodeSession extends app.courses.CodeSession {
    private boolean showComments;
    private int commentId;
    private int argumentCodeId;
    private boolean openJsTab;

    /**
     * The base session gets the app's web service and database; setCurrentUserId runs before
     * loadFromBundle, which may also call setUserId with a positive user_id argument.
     */
    public CodeSession(Bundle args, int userId) {
        super(App.getInstance().getWebService(), App.getInstance().getDatabase());
        setCurrentUserId(userId);
        loadFromBundle(args);
    }

    public static SimpleDestination forSample(int sampleId) {
        return buildArgs(0, null, sampleId, null, false, false);
    }

    public static SimpleDestination forSampleWithLanguage(int sampleId, String language) {
        return buildArgs(0, null, sampleId, language, false, false);
    }

    /**
     * Load priority: a non-null public id, then a positive code id, then a positive sample id;
     * only when none applies is source built locally. Missing ids read as -1 and a missing
     * language falls back to the code_editor_language string.
     */
    private void loadFromBundle(Bundle args) {
        App mApp = App.getInstance();
        int codeId = -1;
        int sampleId = -1;
        String publicId = null;
        String language = null;
        String language2 = null;
        String codeText = null;
        String codeType = null;
        if (args != null) {
            codeId = args.getInt("code_id", -1);
            sampleId = args.getInt("sample_id", -1);
            publicId = args.getString("public_id");
            language = args.getString("code_language");
            codeText = args.getString("code_text");
            language2 = args.getString("code_language");
            showComments = args.getBoolean("show_comments");
            commentId = args.getInt("comment_id", -1);
            openJsTab = args.getBoolean("arg_open_js_tab");

            int userId = args.getInt("user_id", 0);
            if (userId > 0) {
                setUserId(userId);
            }
        }
        // Keeps the id from the arguments. getCodeIdOrArgument falls back to it until a loaded code has its
        // own positive id.
        argumentCodeId = codeId;
        if (language == null) {
            language = mApp.getString(R.string.code_editor_language);
        }
        if (language2 != null) {
            codeType = language2;
        } else {
            codeType = language;
        }
        if (publicId != null) {
            loadFromPublicId(language, publicId);
        } else if (codeId > 0) {
            loadFromId(language, codeId);
        } else if (sampleId > 0) {
            loadSample(language, sampleId);
        } else {
            // Defaults come from strings looked up by name when isSupported, otherwise from fixed
            // resources; editor type 2 gets separate HTML, CSS and JS defaults, any other type
            // only the main source with CSS and JS null.
            String codeHtml, codeCss, codeJs;
            if (mApp.isSupported()) {
                int type = mApp.getSettings().getEditorType(language);
                // separate HTML, CSS and JS sources
                if (type == 2) {
                    codeHtml = mApp.getStringByName("code_editor_default_code_html", "");
                    codeCss = mApp.getStringByName("code_editor_default_code_css", "");
                    codeJs = mApp.getStringByName("code_editor_default_code_js", "");
                } else {
                    codeHtml = mApp.getStringByName("code_editor_default_code_" + language, "");
                    codeJs = codeCss = null;
                }
            } else {
                codeHtml = mApp.getString(R.string.code_editor_default_code);
                int type = mApp.getSettings().getEditorType(language);
                if (type == 2) {
                    codeCss = mApp.getString(R.string.code_editor_css_code);
                    codeJs = mApp.getString(R.string.code_editor_js_code);
                } else {
                    codeCss = codeJs = null;
                }
            }
            String fCodeText = null;
            String fCodeCss = null;
            String fCodeJs = null;
            // Passed-in code_text replaces only the pane matching its type: "js" fills the JS pane
            // and "css" the CSS pane while the default HTML is kept; any other type replaces the
            // main source. E.g. code_text typed "css" loads the default HTML and JS with the given
            // CSS.
            if (codeText != null) {
                switch (codeType) {
                    case "js":
                        fCodeText = codeHtml;
                        fCodeJs = codeText;
                        break;

                    case "css":
                        fCodeText = codeHtml;
                        fCodeCss = codeText;
                        break;

                    default:
                        fCodeText = codeText;
                        break;
                }
            }
            loadFromSource(language, fCodeText == null ? codeHtml : fCodeText,
                    fCodeCss == null ? codeCss : fCodeCss,
                    fCodeJs == null ? codeJs : fCodeJs);
        }
    }

    /**
     * Builds a code destination, then adds show_comments, comment_id and user_id so loadFromBundle
     * turns comments on, keeps the comment to find, and applies a positive user id.
     */
    public static Destination forCodeWithComments(int codeId, String publicId, String language, int userId, int commentId) {
        SimpleDestination d = buildArgs(codeId, publicId, 0, language, false, false);
        BundleBuilder b = new BundleBuilder();
        b.putBoolean("show_comments", true);
        b.putInt("comment_id", commentId);
        b.putInt("user_id", userId);
        d.withArgs(b.getBundle());
        return d;
    }

    public static Destination forCodeComments(String publicId) {
        return forCodeCommentsAt(publicId, -1);
    }

    /**
     * User id 0 is not applied by loadFromBundle; a commentId of -1 equals the default it reads
     * when none is stored.
     */
    public static Destination forCodeCommentsAt(String publicId, int commentId) {
        return CodeSession.forCodeWithComments(0, publicId, null, 0, commentId);
    }

    /**
     * Sample id 0 is not positive, so loadFromBundle builds the session from default source.
     */
    public static SimpleDestination newEditor() {
        return forSampleId(0);
    }

    public static String defaultTitle(Context context) {
        return "";
    }

    public static SimpleDestination forSampleId(int sampleId) {
        return buildArgs(0, null, sampleId, null, false, false);
    }

    public static SimpleDestination forCodeIdWithLanguage(int codeId, String language) {
        return buildArgs(codeId, null, 0, language, false, false);
    }

    /**
     * Without a language, uses code_editor_language; with isSupported and a public id, a leading
     * 'W' selects "web" and a lowercase 'w' selects "php". The resulting language both picks the
     * fragment and is stored as code_language, so the opened session uses the same one.
     */
    private static SimpleDestination buildArgs(int codeId, String publicId, int sampleId, String language, boolean openJsTab, boolean startStory) {
        SimpleDestination destination = null;
        App mApp = App.getInstance();
        if (language == null) {
            language = mApp.getString(R.string.code_editor_language);
            if (App.getInstance().isSupported() && publicId != null) {
                if (publicId.startsWith("W")) {
                    language = "web";
                } else if (publicId.startsWith("w")) {
                    language = "php";
                }
            }
        }
        if (mApp.getSettings().getEditorType(language) == 0) {
            destination = SimpleDestination.of(CodeEditorFragment.class);
        } else {
            destination = SimpleDestination.of(PlaygroundTabFragment.class);
        }
        BundleBuilder b = new BundleBuilder();
        b.putInt("code_id", codeId);
        b.putInt("sample_id", sampleId);
        b.putString("public_id", publicId);
        b.putString("code_language", language);
        b.putBoolean("arg_open_js_tab", openJsTab);
        b.putBoolean("start_story", startStory);
        destination.withArgs(b.getBundle());
        return destination;
    }

    public static SimpleDestination forPublicId(String publicId) {
        return forPublicIdWithLanguage(publicId, null);
    }

    public static SimpleDestination forPublicIdWithLanguage(String publicId, String language) {
        return buildArgs(0, publicId, 0, language, false, false);
    }

    public static SimpleDestination forPublicIdOpenJs(String publicId, String language, boolean openJsTab) {
        return buildArgs(0, publicId, 0, language, openJsTab, false);
    }

    public static SimpleDestination forLanguageStartStory(String language, Boolean startStory) {
        return buildArgs(0, null, 0, language, false, startStory);
    }

    /**
     * Passes no ids, so loadFromBundle takes the default-source path and puts codeText into the
     * pane named by language.
     */
    public static SimpleDestination forCodeTextWithLanguage(String codeText, String language) {
        SimpleDestination destination = null;
        App mApp = App.getInstance();
        if (mApp.getSettings().getEditorType(language) == 0) {
            destination = SimpleDestination.of(CodeEditorFragment.class);
        } else {
            destination = SimpleDestination.of(PlaygroundTabFragment.class);
        }
        BundleBuilder b = new BundleBuilder();
        b.putString("code_text", codeText);
        b.putString("code_language", language);
        destination.withArgs(b.getBundle());
        return destination;
    }

    public int getCommentId() {
        return commentId;
    }

    /**
     * A session counts as saved once its code has a server id.
     */
    public boolean isSaved() {
        return getCodeId() > 0;
    }

    public int getCodeIdOrArgument() {
        if (getCodeId() > 0) {
            return getCodeId();
        }
        return argumentCodeId;
    }

    /**
     * Copies the current vote and vote count into a separate Votable; later changes to the session
     * are not reflected in it.
     */
    public VoteSummary getVoteSummary() {
        VoteSummary vs = new VoteSummary();
        vs.setVote(getVote());
        vs.setVotes(getVotes());
        return vs;
    }

    public boolean isOpenJsTab() {
        return openJsTab;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    public boolean isShowComments() {
        return showComments;
    }

    /**
     * With isSupported the regex is looked up by name from code_editor_input_regex_ plus the raw
     * language, otherwise from the single code_editor_input_regex resource. A blank result gives
     * null; otherwise it is compiled with MULTILINE and DOTALL, so '.' also matches line breaks.
     */
    @Override
    public Pattern getSearchPattern() {
        App app = App.getInstance();
        String pattern = null;
        if (app.isSupported()) {
            pattern = app.getStringByName("code_editor_input_regex_" +
                    getRawLanguage(), null);
        } else {
            pattern = app.getString(R.string.code_editor_input_regex);
        }
        if (StringUtils.isBlank(pattern)) {
            return null;
        }
        return Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL);
    }

    /**
     * Holder of a vote and vote count implementing Votable, filled by getVoteSummary.
     */
    public class VoteSummary implements Votable {
        private int vote;
        private int votes;

        @Override
        public int getVote() {
            return vote;
        }

        @Override
        public int getVotes() {
            return votes;
        }

        @Override
        public void setVote(int i) {
            vote = i;
        }

        @Override
        public void setVotes(int i) {
            votes = i;
        }
    }

}
