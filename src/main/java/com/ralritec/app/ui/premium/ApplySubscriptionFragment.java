/*
 * Redeems a purchased subscription as soon as the view exists, then shows a grid of subscription
 * perks. The request passes the sku and token arguments to the purchase manager. On success the
 * user is fetched again and the continue button appears; on failure the loading view shows its
 * error mode with retry. Once the subscription is applied, both continue and back press end the
 * flow with RESULT_OK.
 */
package com.ralritec.app.ui.premium;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;

import java.util.Arrays;
import java.util.List;

public class ApplySubscriptionFragment extends AppFragment implements View.OnClickListener {

    private LoadingView loadingView;
    private Button continueButton;
    private GridLayoutManager layoutManager;

    /**
     * This is set only after a successful redemption, and it decides whether back press finishes
     * the flow or behaves normally.
     */
    private boolean applied;

    private void completeRedeem() {
        // This is the shared end of the flow for the continue button and back press: the account
        // is refreshed, RESULT_OK is returned, and then the back stack is cleared.
        getApp().getAccountManager().refresh();
        setResultAndReturn(Activity.RESULT_OK);
        clearBackStack();
    }

    private void redeemSubscription() {
        // The sku argument is sent as the order id; both values come from the arguments the
        // fragment was opened with.
        String orderId = getArguments().getString("sku");
        String token = getArguments().getString("token");

        // Mode 1 is set and the continue button hidden while the request runs, so continue cannot
        // be pressed before the request returns. Retry re-enters here.
        loadingView.setMode(1);
        continueButton.setVisibility(View.GONE);

        getApp().getPurchaseManager().redeemSubscription(orderId, token,  result -> {

           if (result.isSuccessful()) {
               getApp().getSettings().resetPurchaseState();
               getApp().getUserManager().fetchUser(userResult -> {
                   // This runs once the user fetch returns. The fetch result is not inspected, so
                   // applied and the visible button follow the redemption alone.
                   applied = true;
                   loadingView.setMode(0);
                   continueButton.setVisibility(View.VISIBLE);
                   getApp().getAdManager().invalidateCourses(true);
               });
           } else {
               // Mode 2 shows the error set in onCreateView, with a retry listener that calls
               // redeemSubscription again. Purchase state is reset, and a purchase history check
               // is queued.
               loadingView.setMode(2);
               getApp().getSettings().resetPurchaseState();
               getApp().getPurchaseManager().queueHistoryCheck();
           }
        });
    }

    private class Perk {
        private int iconRes;
        private String title;
        private String description;

        public Perk(int iconRes, String title, String description) {
            this.iconRes = iconRes;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Binds a fixed list of perks by position, one inflated view_sub_perk row per item.
     */
    public class PerkAdapter extends RecyclerView.Adapter<PerkAdapter.PerkViewHolder> {
        private List<Perk> perks;

        public PerkAdapter(List<Perk> perks) {
            this.perks = perks;
        }

        @Override
        public void onBindViewHolder(PerkViewHolder holder, int position) {
            holder.bind(perks.get(position));
        }

        @Override
        public PerkViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new PerkViewHolder(layoutInflater.inflate(R.layout.view_sub_perk, parent, false));
        }

        @Override
        public int getItemCount() {
            return perks.size();
        }

        public class PerkViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView title;
            private TextView description;

            public PerkViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.item_icon);
                title = itemView.findViewById(R.id.item_title);
                description = itemView.findViewById(R.id.item_description);
            }

            public void bind(Perk perk) {
                icon.setImageResource(perk.iconRes);
                title.setText(perk.title);
                description.setText(perk.description);
            }
        }
    }

    private void updateGridColumns() {
        // The grid uses two columns only in landscape, when the screen's pixel width exceeds the
        // apply_perks_second_column_min_width dimension. For example, landscape 1920 px against a
        // 1000 px dimension gives 2, and any portrait width gives 1.
        boolean isWide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (getResources().getDisplayMetrics().widthPixels > getResources().getDimension(R.dimen.apply_perks_second_column_min_width));
        int spanCount = isWide ? 2 : 1;

        layoutManager.setSpanCount(spanCount);
    }

    @Override
    public boolean onBackPressed() {
        // After a successful redemption, back press finishes the flow like the continue button
        // does and consumes the event.
        if (applied) {
            completeRedeem();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void applyTopMargin(int topMargin) {
        super.applyTopMargin(topMargin);

        // The span count is recomputed whenever the base class applies a new top margin, in
        // addition to the first computation in onCreateView.
        updateGridColumns();
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        completeRedeem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_redeem_subscription);
        getToolbar().setNavigationIcon(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_subscription, container, false);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setErrorRes(R.string.error_unknown_message);
        loadingView.setTitleEnabled(false);

        continueButton = view.findViewById(R.id.continue_button);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(getContext(), 1);
        updateGridColumns();
        recyclerView.setLayoutManager(layoutManager);

        // Seven perks are listed in a fixed order.
        PerkAdapter adapter = new PerkAdapter(Arrays.asList(
                new Perk(R.drawable.ic_sub_perk_tag, getString(R.string.perk_title_code_coach), getString(R.string.perk_desc_code_coach)),
                new Perk(R.drawable.ic_sub_perk_light, getString(R.string.perk_title_daily_creator), getString(R.string.perk_desc_daily_creator)),
                new Perk(R.drawable.sub_perk_target, getString(R.string.perk_title_goals), getString(R.string.perk_desc_goals)),
                new Perk(R.drawable.sub_perk_chart, getString(R.string.perk_title_insights), getString(R.string.perk_desc_insights)),
                new Perk(R.drawable.sub_perk_visitors, getString(R.string.perk_title_visitors), getString(R.string.perk_desc_visitors)),
                new Perk(R.drawable.sub_perk_nearby, getString(R.string.perk_title_nearby), getString(R.string.perk_desc_nearby)),
                new Perk(R.drawable.sub_perk_no_ads, getString(R.string.perk_title_no_ads), getString(R.string.perk_desc_no_ads))
        ));

        recyclerView.setAdapter(adapter);

        continueButton.setOnClickListener(this);
        loadingView.setOnRetryListener(this::redeemSubscription);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Redemption starts each time the view is created, using the loading view and button
        // assigned in onCreateView.
        redeemSubscription();
    }
}
