package com.ralritec.core.web;

/**
 * Base of every answer of the web service. An answer without an error is successful; a failed
 * one carries the ServiceError the server (or the client, e.g. for a missing connection) reported.
 */
public class ServiceResult {
    private ServiceError error;

    public boolean isSuccessful() {
        return error == null;
    }

    public ServiceError getError() {
        return error;
    }

    public void setError(ServiceError error) {
        this.error = error;
    }
}
