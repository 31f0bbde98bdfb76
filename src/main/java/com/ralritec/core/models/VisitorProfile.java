/*
 * Extends Profile with a visit date, which can be read but has no setter here.
 */
package com.ralritec.core.models;

import java.util.Date;

public class VisitorProfile extends Profile {
    private Date visitDate;

    public Date getVisitDate() {
        return visitDate;
    }
}
