/*
 * Keeps per-action usage counters in a SparseIntArray keyed by resource id, where -1 marks an
 * unlimited entry; consume checks an entry and then lowers or removes it, and clear makes every
 * consume fail until populateDefaults rebuilds the map.
 */
package com.ralritec.app.ui.common.widgets;

import android.util.SparseIntArray;

import com.ralritec.R;

public class ActionCounter
{
    private SparseIntArray counts = new SparseIntArray();

    public void clear()
    {
        counts = null;
    }

    public void populateDefaults()
    {
        counts = new SparseIntArray();
        counts.put(R.id.action_learn, -1);
        counts.put(R.id.action_play, -1);
        counts.put(R.id.action_home, -1);
        counts.put(R.id.action_code, -1);
        counts.put(R.id.action_discuss, -1);
    }

    public boolean consume(int what, int style)
    {
        if (counts == null) return false;

        // -2 marks a missing id and is distinct from the -1 unlimited value, so an absent id
        // returns false.
        int count = counts.get(what, -2);

        if (count == -2) return false;
        if (count != -1 && count < style) return false;

        if (style == 1)
        {
            counts.delete(what);
        }
        else
        {
            counts.put(what, style - 1);
        }
        return true;
    }
}
