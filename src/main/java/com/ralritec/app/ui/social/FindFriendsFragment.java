/*
 * Shows a find-friends prompt with a title and message chosen at random between two variants, and
 * logs both button events tagged with the chosen variant. Continue leads to the invite-friends
 * page and skip clears the back stack. The page hides its toolbar, reports no skip, and blocks
 * navigation until the app reports its session complete.
 */
package com.ralritec.app.ui.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.navigation.Destination;
import com.ralritec.app.ui.common.navigation.SimpleDestination;

import java.util.Random;

public class FindFriendsFragment extends AppFragment implements View.OnClickListener {

  /**
   * Set to "a" or "b" in onCreateView and appended to event names, so a click on continue with
   * variant b logs find_friends_continue_b.
   */
  private String variant;

  public static Destination createConfig() {
    SimpleDestination pageConfig = SimpleDestination.of(FindFriendsFragment.class);
    pageConfig.withFlags(1073741824);
    return pageConfig;
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.continue_button:
        getApp().getEventsLogger().logEvent("find_friends_continue_" + variant);
        navigateToPage(InviteFriendsFragment.class);
        break;
      case R.id.skip_button:
        getApp().getEventsLogger().logEvent("find_friends_skip_" + variant);
        clearBackStack();
        break;
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedState) {
    ViewGroup rootView =
        (ViewGroup) inflater.inflate(R.layout.adaptive_fragment_find_friends, container, false);

    // Get fields
    rootView.findViewById(R.id.skip_button).setOnClickListener(this);
    TextView messageText = rootView.findViewById(R.id.find_friends_title);
    TextView messageDescription = rootView.findViewById(R.id.find_friends_message);
    Button continueButton = rootView.findViewById(R.id.continue_button);
    continueButton.setOnClickListener(this);

    // Update message for AB test
    if (new Random().nextBoolean()) {
      variant = "b";
      messageText.setText(R.string.find_friends_title_b);
      messageDescription.setText(R.string.find_friends_message_b);
    } else {
      variant = "a";
      messageText.setText(R.string.find_friends_title_a);
      messageDescription.setText(R.string.find_friends_message_a);
    }

    continueButton.setText(R.string.action_invite_friends);

    // Return view
    return rootView;
  }

  @Override public boolean allowsSkip() {
    return false;
  }

  @Override public boolean shouldShowToolbar() {
    return false;
  }

  @Override public boolean isBlockingNavigation( ) {
    return !getApp().isSessionComplete();
  }

}
