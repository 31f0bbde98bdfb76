/*
 * Passes every InputConnection call on to the connection given to the constructor and returns its
 * answer unchanged. The three text-reading calls are the only ones that alter an argument: they
 * send flags 0 instead of the caller's flags, so styled text is never requested and callers get
 * text without styling.
 */
package com.ralritec.app.views.playground;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

public class InputConnectionWrapper implements InputConnection {

    /**
     * Set once in the constructor; a null target makes every later call throw
     * NullPointerException.
     */
    private InputConnection wrapped;

    public InputConnectionWrapper(InputConnection target) {
        super();
        wrapped = target;
    }

    @Override
    public boolean beginBatchEdit() {
        return wrapped.beginBatchEdit();
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        return wrapped.clearMetaKeyStates(states);
    }

    @Override
    public void closeConnection() {
        wrapped.closeConnection();
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return wrapped.commitCompletion(text);
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        return wrapped.commitContent(inputContentInfo, flags, opts);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return wrapped.commitCorrection(correctionInfo);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        return wrapped.commitText(text, newCursorPosition);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return wrapped.deleteSurroundingText(beforeLength, afterLength);
    }

    /**
     * TargetApi only quiets lint's API-level check for code meant for API 24 (N), where this call
     * was added; it adds no runtime check.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return wrapped.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    @Override
    public boolean endBatchEdit() {
        return wrapped.endBatchEdit();
    }

    @Override
    public boolean finishComposingText() {
        return wrapped.finishComposingText();
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return wrapped.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return wrapped.getExtractedText(request, flags);
    }

    @Override
    public Handler getHandler() {
        return wrapped.getHandler();
    }

    /**
     * The caller's flags are ignored and 0 is passed, so GET_TEXT_WITH_STYLES is never requested.
     */
    @Override
    public CharSequence getSelectedText(int flags) {
        return wrapped.getSelectedText(0);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        // As in getSelectedText, n is passed through but flags become 0.
        return wrapped.getTextAfterCursor(n, 0);
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        // As in getSelectedText, n is passed through but flags become 0.
        return wrapped.getTextBeforeCursor(n, 0);
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return wrapped.performContextMenuAction(id);
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return wrapped.performEditorAction(editorAction);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return wrapped.performPrivateCommand(action, data);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return wrapped.reportFullscreenMode(enabled);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        return wrapped.requestCursorUpdates(cursorUpdateMode);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        return wrapped.sendKeyEvent(event);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return wrapped.setComposingRegion(start, end);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return wrapped.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setSelection(int start, int end) {
        return wrapped.setSelection(start, end);
    }
}
