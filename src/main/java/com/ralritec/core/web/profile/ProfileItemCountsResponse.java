/*
 * Wraps the counts; getCounts returns null when the answer has none, as in results createError
 * builds from an empty object.
 */
package com.ralritec.core.web.profile;

import com.ralritec.core.web.ServiceResult;

/**
 * Answer of Profile/GetProfileItemCounts.
 */
public class ProfileItemCountsResponse extends ServiceResult {
    private ProfileItemCounts counts;

    public ProfileItemCounts getCounts() {
        return counts;
    }
}
