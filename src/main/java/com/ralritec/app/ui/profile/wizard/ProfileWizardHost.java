/*
 * Lets a wizard page ask its parent to advance to the next page.
 */
package com.ralritec.app.ui.profile.wizard;

public interface ProfileWizardHost {
    void showNextPage();
}
