/*
 * Fills an achievement card. After the base bind it shows the achievement's title and description.
 * It loads the icon from a URL that the injected ImageUrlProvider builds from the achievement id,
 * and paints the icon background in the achievement's colour.
 */
package com.ralritec.app.ui.feed.cards;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.core.models.FeedItem;

import app.courses.ImageUrlProvider;

public class AchievementViewHolder extends FeedItemViewHolder {
    private SimpleDraweeView iconView;
    private TextView titleView;
    private TextView descriptionView;
    private ImageUrlProvider iconResolver;

    public AchievementViewHolder(View itemView, FeedActions actions, ImageUrlProvider iconResolver) {
        super(itemView, actions);
        this.iconResolver = iconResolver;

        iconView = (SimpleDraweeView) itemView.findViewById(R.id.feed_achievement_icon);
        titleView = (TextView) itemView.findViewById(R.id.feed_achievement_title);
        descriptionView = (TextView) itemView.findViewById(R.id.feed_achievement_description);
    }

    @Override
    public void bind(FeedItem item) {
        super.bind(item);

        titleView.setText(item.getAchievement().getTitle());
        descriptionView.setText(item.getAchievement().getDescription());
        iconView.setImageURI(this.iconResolver.getAchievementIconUrl(item.getAchievement().getId()));

        // Color.parseColor reads forms such as "#RRGGBB" and throws IllegalArgumentException on a
        // string it cannot parse, so the achievement colour must be in a format it accepts.
        int color = Color.parseColor(item.getAchievement().getColor());
        iconView.setBackgroundColor(color);
    }
}
