/*
 * Declares storage operations for Code records: bulk insert, delete all, lookup by id, listing and
 * counting by status with an optional key filter, and setting status.
 */
package com.ralritec.core.room.dao;

import com.ralritec.core.models.Code;

import java.util.List;

public interface CodeDao {
    void deleteAll();

    void insertAll(List<Code> codes);

    List<Code> getByStatus(boolean status);

    List<Code> getByStatusAndKey(boolean status, String key);

    Code getById(int id);

    int countByStatusAndKey(boolean status, String key);

    int countByStatus(boolean status);

    void setStatus(boolean status);
}
