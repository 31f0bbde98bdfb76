// Stand-in for ChipsLayoutManager's CustomGravityResolver: the same gravity for every item.
package com.beloo.widget.chipslayoutmanager.gravity;

public class CustomGravityResolver implements IChildGravityResolver {

    private final int gravity;

    public CustomGravityResolver(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public int getItemGravity(int position) {
        return gravity;
    }
}
