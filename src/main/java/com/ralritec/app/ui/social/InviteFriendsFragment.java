/*
 * Offers four invite channels and logs an event before acting on each: SMS and email open in-app
 * pages, WhatsApp sends the invite text straight to that app, and share hands off to the session
 * tracker. On every click the fragment's own arguments are copied into a new bundle, which is
 * forwarded to the SMS and email pages. The WhatsApp option is removed when no launch intent
 * exists for its package, and navigation stays blocked until the session completes.
 */
package com.ralritec.app.ui.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.follow.EmailInviteFragment;
import com.ralritec.app.ui.follow.SmsInviteFragment;

public class InviteFriendsFragment extends AppFragment implements View.OnClickListener {

  @Override public void onClick(View v) {
    // A new bundle per click keeps the is_invite flag that email adds out of the fragment's own
    // arguments and out of any later SMS click.
    final Bundle args = new Bundle();

    // Copy incoming arguments
    if (getArguments() != null) {
      args.putAll(getArguments());
    }

    // Handle clicks
    switch (v.getId()) {
      case R.id.invite_sms:
        getApp().getEventsLogger().logEvent("invite_friends_sms");
        navigateToPageWithBundle(SmsInviteFragment.class, args);
        break;
      case R.id.invite_whatsapp:
        getApp().getEventsLogger().logEvent("invite_friends_whatsapp");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The session tracker's invite text is the only payload, and setPackage limits the send to
        // that one app.
        intent.putExtra(Intent.EXTRA_TEXT, getApp().getSessionTracker().getInviteText());
        intent.setType("text/plain");
        intent.setPackage("com.whatsapp");
        startActivity(intent);
        break;
      case R.id.invite_email:
        getApp().getEventsLogger().logEvent("invite_friends_email");
        args.putBoolean("is_invite", true);
        navigateToPageWithBundle(EmailInviteFragment.class, args);
        break;
      case R.id.invite_share:
        getApp().getEventsLogger().logEvent("invite_friends_share");
        getApp().getSessionTracker().shareInvite();
        break;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitleRes(R.string.page_title_invite_friends);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedState) {
    View rootView = inflater.inflate(R.layout.adaptive_fragment_invite_friends, container, false);

    // Get fields
    rootView.findViewById(R.id.invite_sms).setOnClickListener(this);
    rootView.findViewById(R.id.invite_email).setOnClickListener(this);
    rootView.findViewById(R.id.invite_share).setOnClickListener(this);
    View whatsAppView = rootView.findViewById(R.id.invite_whatsapp);
    whatsAppView.setOnClickListener(this);

    // Hide WhatsApp
    final boolean hasWhatsApp =
        getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null;
    if (!hasWhatsApp) {
      whatsAppView.setVisibility(View.GONE);
    }

    // Return view
    return rootView;
  }

  @Override public boolean isBlockingNavigation( ) {
    return !getApp().isSessionComplete();
  }

}
