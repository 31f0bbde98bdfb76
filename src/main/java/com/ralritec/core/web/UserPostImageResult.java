package com.ralritec.core.web;

/**
 * The URL of an uploaded post image.
 */
public class UserPostImageResult extends ServiceResult {
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
