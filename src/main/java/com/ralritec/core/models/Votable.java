/*
 * Declares a getter and a setter for two int values, vote and votes.
 */
package com.ralritec.core.models;

public interface Votable {
    int getVote();

    int getVotes();

    void setVote(int vote);

    void setVotes(int votes);
}
