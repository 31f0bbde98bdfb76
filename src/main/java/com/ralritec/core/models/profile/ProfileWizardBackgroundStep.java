/*
 * Background wizard steps: five for work, then five for education, each group ending in DONE.
 */
package com.ralritec.core.models.profile;

public enum ProfileWizardBackgroundStep {

    WORK_COMPANY, WORK_POSITION, WORK_DATES, WORK_LOCATION, WORK_DONE,
    EDUCATION_SCHOOL, EDUCATION_DEGREE, EDUCATION_DATES, EDUCATION_LOCATION, EDUCATION_DONE
}
