/*
 * Declares a bulk insert, and a read, delete and count of Post records filtered by a boolean
 * status, plus deleting all of them.
 */
package com.ralritec.core.room.dao;

import com.ralritec.core.models.Post;

import java.util.List;

public interface PostDao {
    void insertAll(List<Post> posts);

    List<Post> getCurrentUser(boolean status);

    void deleteCurrentUser(boolean status);

    void deleteAll();

    int countCurrentUser(boolean status);
}
