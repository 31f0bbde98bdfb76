/*
 * Read-only error flag, type and message; with no setters, values can only arrive by reflection,
 * as JSON deserialization does.
 */
package com.ralritec.app.data.remote.model.response;

public class CanApplyResponse {

    private boolean hasError;

    private String errorType;

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public boolean hasError() {
        return hasError;
    }
}
