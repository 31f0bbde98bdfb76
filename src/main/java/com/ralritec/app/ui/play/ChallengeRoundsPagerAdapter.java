/*
 * Pages through the played rounds of one Contest, building a ChallengeResultPreviewFragment for
 * each page. setContest has to run before the pager asks for pages: it stores the contest, counts
 * the rounds either side has a result for, and notifies the pager. getItem puts both players'
 * profile fields into the fragment arguments, along with the round's quiz as Gson JSON, each
 * side's result status from getResultStatus, and the round number.
 */
package com.ralritec.app.ui.play;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.gson.Gson;
import com.ralritec.core.models.Quiz;
import com.ralritec.core.models.challenge.Challenge;
import com.ralritec.core.models.challenge.ChallengeResult;
import com.ralritec.core.models.challenge.Contest;
import com.ralritec.core.models.challenge.Player;

import java.util.List;

public class ChallengeRoundsPagerAdapter extends FragmentPagerAdapter {

    private Contest contest;

    /**
     * Stays 0 until setContest runs, so the pager shows no pages before a contest is set.
     */
    int roundCount = 0;

    public ChallengeRoundsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * @return 1 = completed, 2 = not completed, 0 = no result for the challenge
     */
    private int getResultStatus(Player player, int id){
        // Returns on the first result whose challenge id matches; a null result list gives 0.
        List<ChallengeResult> playerResults = player.getResults();
        if(playerResults != null) {
            for (ChallengeResult r : playerResults) {
                if (r.getChallengeId() == id) {
                    return r.isCompleted() ? 1 : 2;
                }
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return roundCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ChallengeResultPreviewFragment();

        Bundle args = new Bundle();
        args.putInt("player_id", contest.getPlayer().getId());
        args.putString("player_name", contest.getPlayer().getName());
        args.putString("player_avatar_url", contest.getPlayer().getAvatarUrl());
        args.putString("player_badge", contest.getPlayer().getBadge());

        args.putInt("opponent_id", contest.getOpponent().getId());
        args.putString("opponent_name", contest.getOpponent().getName());
        args.putString("opponent_avatar_url", contest.getOpponent().getAvatarUrl());
        args.putString("opponent_badge", contest.getOpponent().getBadge());

        // The page position indexes getChallenges() directly, so the counted rounds are expected
        // to be the first roundCount challenges.
        Quiz quiz = contest.getChallenges()[position];
        args.putString("challenge_json", new Gson().toJson(quiz));
        args.putInt("player_result", getResultStatus(contest.getPlayer(), quiz.getId()));
        args.putInt("opponent_result", getResultStatus(contest.getOpponent(), quiz.getId()));
        // Round numbers start at 1: position 2 becomes round 3 of roundCount.
        args.putInt("challenge_round", position + 1);
        args.putInt("challenge_rounds", roundCount);

        fragment.setArguments(args);

        return fragment;
    }

    public void setContest(Contest contest){
        // Reset before recounting, so calling this again does not add to the previous count.
        roundCount = 0;
        this.contest = contest;

        for(Challenge c : contest.getChallenges()){
            Quiz quiz = c;
            // A round counts when either side has a result. For example, five challenges where the
            // player has results for the first two and the opponent for the first three give
            // roundCount 3.
            if(getResultStatus(contest.getPlayer(), quiz.getId()) != 0 || getResultStatus(contest.getOpponent(), quiz.getId()) != 0){
                roundCount++;
            }
        }

        notifyDataSetChanged();
    }
}
