/*
 * Destination for any fragment class with arguments merged across withArgs calls; launch options
 * carry a shared-element transition only when both avatar views are set.
 */
package com.ralritec.app.ui.common.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

public class MatchDestination extends Destination {

    private Bundle args;
    private boolean transitionEnabled;
    private Class fragmentClass;
    private View playerAvatar;
    private View opponentAvatar;

    private MatchDestination(Class<?> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public static MatchDestination of(Class<?> fragmentClass) {
        return new MatchDestination(fragmentClass);
    }

    @Override
    public Bundle getArgs() {
        return args;
    }

    @Override
    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    @Override
    public int getFlags() {
        // An enabled transition launches with FLAG_ACTIVITY_NO_HISTORY; otherwise no flags are
        // added.
        return (transitionEnabled ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0);
    }

    @Override
    public Bundle makeOptions(Activity fromActivity) {
        if (playerAvatar != null && opponentAvatar != null) {
            // The target screen must use the transition names player_avatar and opponent_avatar
            // for the views to be matched.
            return ActivityOptionsCompat.makeSceneTransitionAnimation(fromActivity,
                    new Pair<>(playerAvatar, "player_avatar"),
                    new Pair<>(opponentAvatar, "opponent_avatar")).toBundle();
        } else {
            return null;
        }
    }

    public MatchDestination withArgs(Bundle args) {
        // The first Bundle is kept by reference and later calls copy into it, so
        // withArgs(a{x=1}).withArgs(b{x=2,y=3}) leaves a holding x=2 and y=3.
        if (this.args == null) {
            this.args = args;
        } else {
            this.args.putAll(args);
        }
        return this;
    }
}
