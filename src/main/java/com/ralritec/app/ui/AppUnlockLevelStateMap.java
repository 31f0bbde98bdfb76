/*
 * Gives LOCKED, TO_UNLOCK and ALREADY_UNLOCKED the case numbers 1, 2 and 3; any other state's slot
 * keeps the array default of 0.
 */
package com.ralritec.app.ui;

import com.ralritec.core.models.AppUnlockLevelState;

public final class AppUnlockLevelStateMap {

    // Case number for each state, indexed by its ordinal
    public static final int[] STATE_CASES = new int[AppUnlockLevelState.values().length];

    static {
        STATE_CASES[AppUnlockLevelState.LOCKED.ordinal()] = 1;
        STATE_CASES[AppUnlockLevelState.TO_UNLOCK.ordinal()] = 2;
        STATE_CASES[AppUnlockLevelState.ALREADY_UNLOCKED.ordinal()] = 3;
    }
}
