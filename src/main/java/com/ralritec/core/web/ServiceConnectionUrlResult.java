package com.ralritec.core.web;

/**
 * The web page where the user connects an outside service.
 */
public class ServiceConnectionUrlResult extends ServiceResult {
    private String url;

    public String getUrl() {
        return url;
    }
}
