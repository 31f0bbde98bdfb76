/*
 * Adds extra bottom space, sized by the list_bottom_offset dimension, beneath the last adapter
 * item of a RecyclerView. The static check lets callers see whether such a decoration is already
 * attached before adding another, since RecyclerView adds up the offsets of every attached
 * decoration.
 */
package com.ralritec.app.ui.common.widgets;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;

public class BottomOffsetDecoration extends RecyclerView.ItemDecoration {

    public static boolean hasBottomOffsetDecoration(RecyclerView recycler) {
        if (recycler == null) {
            return false;
        }

        boolean found = false;

        for (int index = 0; index < recycler.getItemDecorationCount(); index++) {
            if (recycler.getItemDecorationAt(index) instanceof BottomOffsetDecoration) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        
        // Uses the adapter position, so the offset goes to the item that is last in the adapter's
        // data.
        int position = parent.getChildAdapterPosition(view);
        
        // Without an adapter there is no item count to compare against, so no offset is given.
        if (parent.getAdapter() == null) {
            return;
        }
        
        if (position == parent.getAdapter().getItemCount() - 1) {
            Resources res = view.getResources();
            outRect.bottom = res.getDimensionPixelSize(R.dimen.list_bottom_offset);
        }
    }
}
