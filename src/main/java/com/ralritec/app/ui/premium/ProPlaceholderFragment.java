/*
 * Stands in for a pro-only screen, showing the icon, title and description passed in its
 * arguments. Its continue button opens ChooseSubscriptionFragment for a result, and a RESULT_OK
 * under request code 1 clears the back stack.
 */
package com.ralritec.app.ui.premium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;

public class ProPlaceholderFragment extends AppFragment implements View.OnClickListener {

    private int iconRes;
    private int titleRes;
    private int descRes;
    private String impressionId;

    @Override
    protected String getImpressionKey() {
        // With impression id "goals" the key is "goals-placeholder"; without an impression id the
        // base key is used.
        if (this.impressionId != null) {
            return impressionId + "-placeholder";
        }

        return super.getImpressionKey();
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            clearBackStack();
        }
    }

    @Override
    public void onClick(View v) {
        // The impression id doubles as the ad key with isAd set to true; when the id is null, no
        // arguments are passed.
        Bundle args = this.impressionId == null ? null : ChooseSubscriptionFragment.buildArgs(true, this.impressionId);
        navigateForResultWithBundle(ChooseSubscriptionFragment.class, args, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments is used without a null check; GatedDestination.resolveFragment supplies all
        // of these keys.
        impressionId = getArguments().getString("impression_id", null);
        super.onCreate(savedInstanceState);

        iconRes = getArguments().getInt("icon_res");
        titleRes = getArguments().getInt("title_res");
        descRes = getArguments().getInt("desc_res");
        // name_res becomes the page title, while title_res fills the text view in onCreateView.
        setTitleRes(getArguments().getInt("name_res"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pro_placeholder, container, false);

        ImageView icon = view.findViewById(R.id.placeholder_icon);
        TextView title = view.findViewById(R.id.placeholder_title);
        TextView desc = view.findViewById(R.id.placeholder_description);

        view.findViewById(R.id.continue_button).setOnClickListener(this);

        icon.setImageResource(iconRes);
        title.setText(titleRes);
        desc.setText(descRes);

        return view;
    }
}
