/*
 * Adds a resettable count and a last position starting at -1 to the base messenger view model.
 */
package com.ralritec.app.ui.messenger;

public class MessengerStateViewModel extends MessengerBaseViewModel {
    protected int lastPosition = -1;

    protected int count;

    public int getCount() {
        return count;
    }

    public void resetCount() {
        this.count = 0;
    }
}
