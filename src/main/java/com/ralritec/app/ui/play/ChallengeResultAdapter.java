/*
 * Lists the rounds of a challenge, one row per round, each with the round number and a correct or
 * wrong icon for the user and for the opponent. The row count comes from roundCount, not from
 * either array. bind reads both arrays by position, so either may be shorter than roundCount or
 * hold null entries, and those rows show no icon for that side.
 */
package com.ralritec.app.ui.play;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.core.models.challenge.ChallengeResult;

public class ChallengeResultAdapter extends RecyclerView.Adapter<ChallengeResultAdapter.ResultViewHolder> {

    /**
     * Indexed by row position: entry i is the opponent's result for round i + 1, matching
     * userResults.
     */
    private ChallengeResult[] opponentResults;
    private ChallengeResult[] userResults;
    private int roundCount;

    public ChallengeResultAdapter(int roundCount, ChallengeResult[] userResults, ChallengeResult[] opponentResults){
        this.userResults = userResults;
        this.opponentResults = opponentResults;
        this.roundCount = roundCount;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.challenge_result_list_item, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A roundCount of 0 shows an empty list even if the arrays have entries, and entries at or
        // beyond roundCount are never shown.
        return roundCount;
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {
        private TextView resultNumber;
        private ImageView userResultImage;
        private ImageView opponentResultImage;

        public ResultViewHolder(View itemView) {
            super(itemView);
            resultNumber = itemView.findViewById(R.id.challenge_result_number);
            userResultImage = itemView.findViewById(R.id.user_result_image);
            opponentResultImage = itemView.findViewById(R.id.opponent_result_image);
        }

        public void bind(int adapterPosition){
            // Row labels start at 1: position 0 shows 1.
            resultNumber.setText(String.valueOf(adapterPosition + 1));

            // If the entry is missing or null, the image is cleared, so a recycled holder
            // does not keep the icon it showed before.
            if(userResults.length > adapterPosition && userResults[adapterPosition] != null){
                // A completed result shows the correct icon and any other result shows the wrong
                // icon.
                if(userResults[adapterPosition].isCompleted()){
                    userResultImage.setImageResource(R.drawable.quiz_correct_icon);
                }else{
                    userResultImage.setImageResource(R.drawable.quiz_wrong_icon);
                }
            }else{
                userResultImage.setImageDrawable(null);
            }

            if(opponentResults.length > adapterPosition && opponentResults[adapterPosition] != null){
                if(opponentResults[adapterPosition].isCompleted()){
                    opponentResultImage.setImageResource(R.drawable.quiz_correct_icon);
                }else{
                    opponentResultImage.setImageResource(R.drawable.quiz_wrong_icon);
                }
            }else{
                opponentResultImage.setImageDrawable(null);
            }
        }
    }
}
