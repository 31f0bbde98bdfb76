package com.ralritec.app.ui.common.dialog;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-validates the report text as it is typed. Only an error already shown is refreshed, so
 * typing raises no error before the first submit.
 */
class ReportTextWatcher implements TextWatcher {
    private final ReportDialog dialog;

    ReportTextWatcher(ReportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        dialog.validate(false);
    }
}
