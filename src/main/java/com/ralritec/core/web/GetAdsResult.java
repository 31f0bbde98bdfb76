package com.ralritec.core.web;

import com.ralritec.core.models.Ad;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads the server has for one placement.
 */
public class GetAdsResult extends ServiceResult {
    private List<Ad> ads = new ArrayList<>();

    public List<Ad> getAds() {
        return ads;
    }
}
