/*
 * The three profile wizard pages, in declaration order: bio, background, skills.
 */
package com.ralritec.core.models.profile;

public enum ProfileWizardPage {

    BIO, BACKGROUND, SKILLS
}
