/*
 * Shows a self-served ad from an AdItem in a feed row and handles taps on it. The constructor
 * finds the views once and registers this holder as click listener on the info area, the info
 * button, the ad view and, when the layout has one, the remove-ads button. onBind loads the ad and
 * sets the button's visibility, and onClick dispatches on the tapped view's id. A tap on the ad
 * view does nothing until onBind has stored an ad.
 */
package com.ralritec.app.ui.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ads.AdItem;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.app.ui.premium.ChooseSubscriptionFragment;
import com.ralritec.app.views.AdView;
import com.ralritec.core.models.Ad;

import app.bundle.BundleBuilder;

public class AdViewHolder extends AbstractFeedHolder implements View.OnClickListener {

    //region Fields
    ImageButton infoButton;
    RelativeLayout adsLayout;
    AdView adView;
    LinearLayout infoLayout;
    boolean showAdsLabel;
    private Button removeAdsButton;

    private Context context;
    private Ad ad;
    private String source;
    //endregion

    public AdViewHolder(Context context, View itemView, String source) {
        super(itemView);
        this.context = context;
        this.source = source;

        //region Init view

        infoButton = itemView.findViewById(R.id.btn_info);
        adsLayout = itemView.findViewById(R.id.ads_layout);
        adView = itemView.findViewById(R.id.ads_view);
        infoLayout = itemView.findViewById(R.id.info_layout);

        infoLayout.setOnClickListener(this);
        adView.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        // The label is hidden only when source equals the feed_item string; every other source
        // shows it, and source must not be null here.
        showAdsLabel = !source.equals(context.getString(R.string.feed_item));

        removeAdsButton = itemView.findViewById(R.id.remove_ads_button);
        // The remove-ads button is optional in the layout. Its first compound drawable, the left
        // one, is tinted with the theme's colored text color; SRC_IN keeps the icon's shape but
        // replaces its colors.
        if (removeAdsButton != null) {
            Drawable icon = removeAdsButton.getCompoundDrawables()[0];
            icon.setColorFilter(ColorUtils.resolveThemeColor(removeAdsButton.getContext(), R.attr.textColorPrimaryColored), PorterDuff.Mode.SRC_IN);
            removeAdsButton.setOnClickListener(this);
        }

        //endregion
    }

    @Override
    public void onBind(Object item) {
        // item must be an AdItem; any other type fails the cast.
        ad = ((AdItem)item).getAd();

        adView.loadAd(ad.getImageUrl(), showAdsLabel, infoLayout, infoButton);
        adView.bind(ad, source);
        adsLayout.setVisibility(View.VISIBLE);

        if (removeAdsButton != null) {
            // Both visibilities are set because a recycled holder keeps the previous row's state.
            removeAdsButton.setVisibility(ad.getShowRemoveButton() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_layout:
            case R.id.btn_info:
                // The info area and the info button both open a fixed privacy-policy web page
                // through an ACTION_VIEW intent.
                Intent adsPrivacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-app.example/Privacy-Policy/"));
                context.startActivity(adsPrivacyIntent);
                break;
            case R.id.ads_view:
                // Only ads whose type is 1 open their url; other types, and taps before the first
                // bind, are ignored.
                if (ad != null && ad.getType() == 1) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
                    context.startActivity(browserIntent);
                }
                break;
            case R.id.remove_ads_button:
                // Opens the subscription screen from the current activity, flagging the request as
                // coming from an ad with the key feed-remove-ads.
                BaseActivity ba = App.getInstance().getCurrentActivity();
                BundleBuilder bb = new BundleBuilder();
                bb.putBoolean("is_ad", true);
                bb.putString("ad_key", "feed-remove-ads");
                ba.openActivityWithArgs(ChooseSubscriptionFragment.class, bb.getBundle());
                break;
        }
    }
}
