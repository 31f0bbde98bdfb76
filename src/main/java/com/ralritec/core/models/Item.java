/*
 * Common contract for anything identified by an int id.
 */
package com.ralritec.core.models;

public interface Item {
    public int getId();
}
