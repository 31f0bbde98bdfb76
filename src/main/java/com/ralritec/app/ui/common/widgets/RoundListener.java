/*
 * Waits for two separate events, in either order, and fires onBothArrived once for each pair. A
 * repeated event before its partner arrives only sets its flag again, so it counts once.
 */
package com.ralritec.app.ui.common.widgets;

/**
 * Calls {@link #onBothArrived()} once both events have been reported, then resets.
 */
public abstract class RoundListener {

    private boolean secondArrived = false;
    private boolean firstArrived = false;

    public abstract void onBothArrived();

    public void onFirstArrived() {
        if (secondArrived) {
            // Both flags are cleared before the callback so that it can start a new round.
            firstArrived = false;
            secondArrived = false;

            onBothArrived();
        } else {
            firstArrived = true;
        }
    }

    public void onSecondArrived() {
        if (firstArrived) {
            firstArrived = false;
            secondArrived = false;

            onBothArrived();
        } else {
            secondArrived = true;
        }
    }

}
