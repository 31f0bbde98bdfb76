package com.ralritec.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Supplies layout animation parameters for grid and linear layout managers, so a layout animation
 * controller gets the index and count, and for grids also the row and column.
 */
public class AnimatedRecyclerView extends RecyclerView {
    public AnimatedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        // GridLayoutManager extends LinearLayoutManager, so the grid check has to come first.
        if (getAdapter() != null && getLayoutManager() instanceof GridLayoutManager) {

            GridLayoutAnimationController.AnimationParameters animationParams =
                    (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;


            if (animationParams == null) {
                // If there are no animation parameters, create new ones and attach them to the LayoutParams.
                animationParams = new GridLayoutAnimationController.AnimationParameters();
                params.layoutAnimationParameters = animationParams;
            }

            final int columns = ((GridLayoutManager) getLayoutManager()).getSpanCount();

            // Set the number of items in the RecyclerView to the animation parameters
            animationParams.count = count;
            // Set the current index to the animation parameters
            animationParams.index = index;
            // Set the number of columns in this GridLayoutManager to the animation parameters
            animationParams.columnsCount = columns;
            // Set the total count of rows to the animation parameters
            animationParams.rowsCount = count / columns;

            // Counts from the last item, and rowsCount rounds down. With 9 items in 3 columns,
            // index 0 gives inverted 8, so column 0 and row 0; index 8 gives column 2 and row 2.
            int invertedIndex = count - 1 - index;

            animationParams.column = columns - 1 - (invertedIndex % columns);
            animationParams.row = animationParams.rowsCount - 1 - invertedIndex / columns;
        } else if (getAdapter() != null && getLayoutManager() instanceof LinearLayoutManager) {
            LayoutAnimationController.AnimationParameters animationParams =
                    (LayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;

            if (animationParams == null) {
                animationParams = new LayoutAnimationController.AnimationParameters();
                params.layoutAnimationParameters = animationParams;
            }

            // Set the number of items in the RecyclerView to the animation parameters
            animationParams.count = count;
            // Set the current index to the animation parameters
            animationParams.index = index;
        } else {
            // Without an adapter, or with another layout manager, the default behaviour applies.
            super.attachLayoutAnimationParameters(child, params, index, count);
        }
    }
}
