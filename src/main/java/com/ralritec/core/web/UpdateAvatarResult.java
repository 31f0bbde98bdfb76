package com.ralritec.core.web;

/**
 * The URL of the uploaded avatar.
 */
public class UpdateAvatarResult extends ServiceResult {
    private String avatarUrl;

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
