// Stand-in for ChipsLayoutManager's IChildGravityResolver: where an item sits inside its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {

    /** A Gravity value for the item at this adapter position. */
    int getItemGravity(int position);
}
