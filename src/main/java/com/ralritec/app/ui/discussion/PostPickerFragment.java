/*
 * Reuses the discussion list in selection mode so the user can choose posts to insert into a
 * message. The done item's label and enabled state follow the selection count, refreshed when the
 * menu is prepared and after each toggle. Pressing it turns the selected ids into
 * newline-separated post URLs and returns them as the intent's data URI under request code 31790.
 * It then clears the back stack.
 */
package com.ralritec.app.ui.discussion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralritec.R;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.Post;

import java.util.Iterator;
import java.util.Set;

public class PostPickerFragment extends DiscussionFragment {
    private MenuItem addMenuItem;

    /**
     * With 3 posts selected, the title becomes the done label plus " (3)" and the item is enabled;
     * with none, it shows the bare label and is disabled. Does nothing until onPrepareOptionsMenu
     * has found the item.
     */
    private void updateDoneMenuItem() {
        if (this.addMenuItem != null) {
            String string = getContext().getString(R.string.action_done);
            int size = this.discussionAdapter.getSelectedIds().size();
            if (size > 0) {
                string = string + " (" + size + ")";
                this.addMenuItem.setEnabled(true);
            } else {
                this.addMenuItem.setEnabled(false);
            }
            this.addMenuItem.setTitle(string);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitleRes(R.string.page_title_insert_post);
        setHasOptionsMenu(true);
        this.discussionAdapter.setSelectionMode(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.code_picker_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each selected id becomes one URL line; deleting the last character drops the trailing
        // newline, so the result ends on the last URL.
        if (menuItem.getItemId() == R.id.action_add) {
            Set<Integer> selectedIds = this.discussionAdapter.getSelectedIds();
            StringBuilder stringBuilder = new StringBuilder();
            Iterator it = selectedIds.iterator();
            while (it.hasNext()) {
                stringBuilder.append("https://www.learnhub.example/discuss/" + ((Integer) it.next()).intValue() + "/?ref=app");
                stringBuilder.append("\n");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            Intent intent = new Intent();
            intent.setData(Uri.parse(stringBuilder.toString()));
            setResultAndFinish(31790, intent);
            clearBackStack();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.addMenuItem = menu.findItem(R.id.action_add);
        updateDoneMenuItem();
    }

    /**
     * The base class's removal callback becomes a selection toggle for that post, followed by a
     * count refresh.
     */
    @Override
    public void onItemRemoved(Item item) {
        this.discussionAdapter.toggleSelection((Post) item);
        updateDoneMenuItem();
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Paging, the floating button and search are all switched off for the picker.
     */
    @Override
    public boolean shouldShowFab() {
        return false;
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onFabClick() {
    }

    @Override
    public boolean allowsSearch() {
        return false;
    }
}
