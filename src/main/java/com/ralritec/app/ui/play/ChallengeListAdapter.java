/*
 * Shows a player's challenges in a RecyclerView grouped under section headers, and passes taps on
 * to a ChallengeListListener. setContests puts each Contest into an invited, ongoing or completed
 * section by the player's status code. It then adds the non-empty sections in that order, so
 * positions mix header items (ContestSection objects) with Contest rows. getItemViewType tells the
 * two apart (0 header, 1 row), onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it using the status-to-text, status-to-color and status-to-group maps in
 * this class. Both holder types share the listener field and check it for null on each click.
 */
package com.ralritec.app.ui.play;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.SectionedAdapter;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.challenge.Contest;
import app.bundle.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ChallengeListAdapter extends SectionedAdapter<RecyclerView.ViewHolder> {

    /**
     * Set through setListener; while it is null, header and row clicks do nothing.
     */
    private ChallengeListListener listener;

    /*
     * Status codes: 0 none, 1 won, 2 lost, 3 invited, 4 player's turn,
     * 5 waiting, 6 declined, 7 expired, 8 draw
     */
    private int getStatusGroup(int status){
        // Maps a status code to a section: 1 is completed (none, won, lost, declined, expired,
        // draw), 2 is invited, 3 is ongoing, and any code outside 0-8 gives 0. setContests tests
        // only for 1 and 2, so a code such as 9 gives 0 and lands in the ongoing section.
        switch(status){
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
                return 1;
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
        }
        return 0;
    }

    /**
     * Codes outside 1-8, including 0, fall back to the 'none' label.
     */
    private int getStatusTextRes(int status){
        switch(status){
            case 1: return R.string.challenge_status_you_won;
            case 2: return R.string.challenge_status_you_lost;
            case 3: return R.string.challenge_status_you_are_invited;
            case 4: return R.string.challenge_status_your_turn;
            case 5: return R.string.challenge_status_waiting;
            case 6: return R.string.challenge_status_declined;
            case 7: return R.string.challenge_status_expired;
            case 8: return R.string.challenge_status_draw;
        }
        return R.string.challenge_status_none;
    }

    /**
     * Won, lost, draw and player's turn each have their own color; every other code, for example 5
     * (waiting), uses the default color.
     */
    private int getChallengeColor(Context context, int status){
        switch(status){
            case 1: return ContextCompat.getColor(context, R.color.app_accent_color);
            case 2: return ContextCompat.getColor(context, R.color.error_color);
            case 8: return ContextCompat.getColor(context, R.color.challenge_draw_color);
            case 4: return ContextCompat.getColor(context, R.color.app_primary_color);
        }
        return ContextCompat.getColor(context, R.color.challenge_default_color);
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder{
        private TextView headerText;
        private TextView clearButton;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text);
            clearButton = itemView.findViewById(R.id.clear);
            clearButton.setOnClickListener((v)->{
                // The click acts only while the button shows the clear label, and bind sets that
                // label only for clearable sections, so a header bound with null text ignores
                // taps. Disabling the button before calling the listener blocks repeated taps
                // until the next bind enables it again.
                if(listener != null && clearButton.getText().toString().equals(clearButton.getContext().getString(R.string.challenge_clear))){
                    clearButton.setEnabled(false);
                    listener.onClearClicked();
                }
            });
        }

        public void bind(ContestSection section){
            headerText.setText(section.getTitleRes());
            if(section.clearable){
                clearButton.setText(R.string.challenge_clear);
                clearButton.setEnabled(true);
            }else{
                clearButton.setText(null);
            }
        }
    }

    /**
     * bind stores the contest, so the click handler, created once per holder, opens whichever
     * contest the recycled row is showing at the time.
     */
    public class ContestViewHolder extends RecyclerView.ViewHolder {

        private Contest contest;

        private TextView opponentName;
        private TextView statusText;
        private TextView expireDate;
        private TextView scoreText;
        private TextView rewardXpText;
        private TextView languageText;
        private AvatarDraweeView avatar;
        private View divider;

        private ViewGroup itemLayout;

        public ContestViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.play_adapter_item);
            opponentName = itemView.findViewById(R.id.oponent_name);
            statusText = itemView.findViewById(R.id.challenge_status);
            avatar = itemView.findViewById(R.id.challenge_item_picture);
            expireDate = itemView.findViewById(R.id.expire_date);
            scoreText = itemView.findViewById(R.id.score);
            rewardXpText = itemView.findViewById(R.id.reward_xp);
            languageText = itemView.findViewById(R.id.challenge_language);
            divider = itemView.findViewById(R.id.divider);

            itemLayout.setOnClickListener(v -> {
                if (listener != null) {
                    try {
                        // Opening a contest needs the network. When the web service reports no
                        // network, a no-connection dialog is shown on the current activity
                        // instead. Any exception from these lookups is caught and the tap is
                        // dropped.
                        if (App.getInstance().getWebService().isNetworkAvailable()) {
                            listener.onContestClicked(contest);
                        } else {
                            MessageDialog.showNoConnectionError(App.getInstance().getCurrentActivity(), App.getInstance().getCurrentActivity().getSupportFragmentManager());
                        }
                    }catch(Exception e) { }
                }
            });
        }

        public void bind(Contest contest){
            this.contest = contest;

            Context context = itemView.getContext();

            // The else branch resets the background so a recycled row does not keep the highlight
            // of an updated contest.
            if(contest.isUpdated()) {
                itemLayout.setBackgroundResource(R.drawable.list_highlighted_item_background);
            }else{
                itemLayout.setBackgroundResource(R.drawable.list_item_background);
            }

            CourseInfo courseInfo = App.getInstance().getAdManager().findCourseInfo(contest.getCourseId());
            // Uses the course's language name when it has at most four characters and
            // getLanguage() otherwise, then upper-cases the result. A language name six characters
            // long therefore shows getLanguage() instead.
            String languageName = (courseInfo.getLanguageName().length() <= 4) ? courseInfo.getLanguageName() : courseInfo.getLanguage();
            languageText.setText(languageName.toUpperCase());

            /*
             * If the status is invited, show the opponent's name inside the invitation text
             */
            if(contest.getPlayer().getStatus() == 3){
                // The challenge_you string must contain %s. Its first occurrence is replaced in
                // place by the opponent's name; if indexOf returned -1, replace would get a
                // negative start.
                String opponentTextPattern = context.getString(R.string.challenge_you);
                int insertOffset = opponentTextPattern.indexOf("%s");
                SpannableStringBuilder name = new SpannableStringBuilder(opponentTextPattern);
                name.replace(insertOffset, insertOffset + 2, contest.getOpponent().getName());
                opponentName.setText(name);
                statusText.setVisibility(View.GONE);
            }else{
                // Non-invited rows show the badged opponent name and make the label visible again,
                // undoing the GONE that a recycled invited row may carry.
                opponentName.setText(BadgeUtils.getBadgedName(opponentName.getContext(), contest.getOpponent()));
                statusText.setVisibility(View.VISIBLE);
            }

            /*
             * Bind the rest of the views to the view holder, trying to format the dates using date ago format
             */
            statusText.setText(getStatusTextRes(contest.getPlayer().getStatus()));
            statusText.setBackgroundColor(getChallengeColor(context, contest.getPlayer().getStatus()));

            // Invited and player's-turn rows show the XP reward instead of the score. Expired rows
            // show neither, and every other status shows the player's score against the
            // opponent's.
            if(contest.getPlayer().getStatus() == 3 || contest.getPlayer().getStatus() == 4) {
                rewardXpText.setVisibility(View.VISIBLE);
                String rewardText = String.format(context.getString(R.string.challenge_reward_xp), contest.getPlayer().getRewardXp());
                rewardXpText.setText(rewardText);
                scoreText.setVisibility(View.GONE);
            } else if (contest.getPlayer().getStatus() == 7) {
                scoreText.setVisibility(View.GONE);
                rewardXpText.setVisibility(View.GONE);
            } else {
                scoreText.setVisibility(View.VISIBLE);
                rewardXpText.setVisibility(View.GONE);
                scoreText.setText(String.format(context.getString(R.string.challenge_score), String.valueOf(contest.getPlayer().getScore()), contest.getOpponent().getScore()));
            }

            try {
                // Finished statuses (expired, declined, lost, won, draw) show when the contest
                // last changed. Open ones show the 'expires in' text followed by the signed time
                // left until getExpireDate. If formatting throws, the date text is not updated.
                if(contest.getPlayer().getStatus() == 7 ||
                        contest.getPlayer().getStatus() == 6 ||
                        contest.getPlayer().getStatus() == 2 ||
                        contest.getPlayer().getStatus() == 1 ||
                        contest.getPlayer().getStatus() == 8){
                    expireDate.setText(DateUtils.formatSmart(contest.getLastUpdate(), context));
                }else {
                    expireDate.setText(context.getString(R.string.challenge_expires_in) + " " + DateUtils.formatRelativeSigned(contest.getExpireDate(), true, context));
                }
            }catch(Exception e){}

            avatar.setUser(contest.getOpponent());
            avatar.setImageURI(contest.getOpponent().getAvatarUrl());
        }
    }

    /**
     * The section object itself fills the header position, which is why onBindViewHolder and
     * getItemViewType can test items with instanceof ContestSection. getItems returns the live
     * list, and setContests fills a section by adding to that list.
     */
    private static class ContestSection extends Section<Contest> {

        private List<Contest> contests = new ArrayList<>();
        private int titleRes;
        /**
         * Only the completed section sets this, in setContests; it decides whether the header
         * offers the clear action.
         */
        private boolean clearable;

        public ContestSection(int titleRes){
            this.titleRes = titleRes;
        }

        @Override
        public List<Contest> getItems(){
            return contests;
        }

        public int getTitleRes(){
            return titleRes;
        }
    }

    public interface ChallengeListListener {
        void onContestClicked(Contest contest);
        void onClearClicked();
    }

    /**
     * Stable ids come from getItemId: contest ids for rows and the negated position for headers.
     */
    public ChallengeListAdapter(){
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ContestViewHolder){
            ContestViewHolder contestViewHolder = (ContestViewHolder)holder;
                contestViewHolder.bind((Contest)getItemAt(position));
                // Looks one item ahead. The divider is hidden when the next item is a section
                // header or null, which marks the last row of a section or of the list. INVISIBLE
                // is used so the row keeps its height.
                Object nextItem = getItemAt(position + 1);

                if(nextItem == null || nextItem instanceof ContestSection){
                    contestViewHolder.divider.setVisibility(View.INVISIBLE);
                }else{
                    if(contestViewHolder.divider.getVisibility() != View.VISIBLE) {
                        contestViewHolder.divider.setVisibility(View.VISIBLE);
                    }
                }
        }else if(holder instanceof HeaderViewHolder){
            ((HeaderViewHolder)holder).bind((ContestSection)getItemAt(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 (header) and type 1 (contest row) match getItemViewType; any other type returns
        // null.
        RecyclerView.ViewHolder holder = null;

        /*
         * Create new instance of the view holder with the required layout resource
         */
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_challenge_adapter_header_view, parent, false);
            holder = new HeaderViewHolder(view);
        }else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_play_item, parent, false);
            holder = new ContestViewHolder(view);
        }
        return holder;
    }

    public void setListener(ChallengeListListener listener){
        this.listener = listener;
    }

    /**
     * Builds a new flat list in display order, invited then ongoing then completed, with each
     * section keeping the order it was filled in.
     */
    public List<Contest> getAllContests(){
        List<Contest> contests = new ArrayList<>();
        for(Section s : getSections()){
            contests.addAll(((ContestSection)s).getItems());
        }
        return contests;
    }

    /**
     * Makes sure that the items are correctly ordered and displayed in each section
     */
    public void setContests(List<Contest> contests){
        // Notifications are deferred while the old sections are cleared and the new ones added,
        // and resumed once at the end.
        deferNotifications();

        clearSections();

        ContestSection completedSection = new ContestSection(R.string.challenge_list_header_completed);
        ContestSection invitedSection = new ContestSection(R.string.challenge_list_header_invited);
        ContestSection ongoingSection = new ContestSection(R.string.challenge_list_header_ongoing);

        completedSection.clearable = true;

        // Each contest goes to exactly one section. For example, status 7 (expired) gives group 1
        // and goes to completed, and status 4 gives group 3 and goes to ongoing.
        for(int i = 0; i < contests.size(); i++){
            Contest contest = contests.get(i);

            if(getStatusGroup(contest.getPlayer().getStatus()) == 1){
                completedSection.getItems().add(contest);
            }else if(getStatusGroup(contest.getPlayer().getStatus()) == 2){
                invitedSection.getItems().add(contest);
            }else{
                ongoingSection.getItems().add(contest);
            }
        }

        // Sections are added in the order invited, ongoing, completed. An empty section is
        // skipped, so it gets no header.
        if(invitedSection.getItems().size() > 0) {
            addSection(invitedSection);
        }

        if(ongoingSection.getItems().size() > 0) {
            addSection(ongoingSection);
        }

        if(completedSection.getItems().size() > 0) {
            addSection(completedSection);
        }

        resumeNotifications();
    }

    @Override
    public long getItemId(int position) {
        Object item = getItemAt(position);
        if(item instanceof Contest){
            return ((Contest) item).getId();
        }
        // Headers get the negated position: a header at position 4 gets id -4, and one at position
        // 0 gets 0.
        return position*-1;
    }

    @Override
    public int getItemViewType(int position){
        Object item = getItemAt(position);
        if(item instanceof ContestSection){
            return 0;
        }
        return 1;
    }

}
