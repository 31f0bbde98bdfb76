/*
 * Result callback with a typed success value and an argument-free error signal.
 */
package com.ralritec.core.room;

public interface DatabaseCallback<T> {

    void onSuccess(T body);

    void onError();
}
