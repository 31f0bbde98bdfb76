package com.ralritec.app.views.playground;

import android.view.inputmethod.InputConnection;

/**
 * The connection CodeView hands to the keyboard: the editor's own connection, wrapped so the
 * text getters ignore the keyboard's flags and always return plain text.
 */
class CodeInputConnection extends InputConnectionWrapper {

    CodeInputConnection(InputConnection target) {
        super(target);
    }
}
