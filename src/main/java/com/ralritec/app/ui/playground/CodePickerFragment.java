/*
 * Turns the inherited code list into a multi-select picker and returns share text for the chosen
 * codes to the caller. Selection changes arrive through onItemRemoved, which toggles the item and
 * then refreshes the Done item's title and enabled state. action_add joins one share string per
 * selected public id and finishes with that text as the result Intent's data.
 */
package com.ralritec.app.ui.playground;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.ralritec.R;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.Item;

import java.util.Set;

public class CodePickerFragment extends CodesFragment {

    /**
     * Set in onPrepareOptionsMenu; while it is null, updateDoneMenu does nothing.
     */
    private MenuItem doneMenuItem;

    private void updateDoneMenu() {
        if (doneMenuItem == null) {
            return;
        }
        String title = getContext().getString(R.string.action_done);
        int selectedCount = adapter.getSelectedPublicIds().size();
        // Example: three selected codes give the title Done (3); with none selected the item is
        // disabled.
        if (selectedCount > 0) {
            title += " (" + selectedCount + ")";
            doneMenuItem.setEnabled(true);
        } else {
            doneMenuItem.setEnabled(false);
        }
        doneMenuItem.setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_insert_code);
        setHasOptionsMenu(true);
        adapter.setSelectionMode(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.code_picker_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Set<String> selectedItems = adapter.getSelectedPublicIds();
            StringBuilder codeBuilder = new StringBuilder();
            // Each share string gets a trailing newline, and the last one is removed below, so two
            // ids give two strings separated by a single newline.
            for (String itemId : selectedItems) {
                String code = getString(R.string.playground_code_share_text, "https://code.playground.example/" + itemId + "/?ref=app");
                codeBuilder.append(code).append("\n");
            }
            // Needs at least one entry; updateDoneMenu keeps this item disabled while nothing is
            // selected.
            codeBuilder.deleteCharAt(codeBuilder.length() - 1);
            Intent resultIntent = new Intent();
            resultIntent.setData(Uri.parse(codeBuilder.toString()));
            setResultAndFinish(31790, resultIntent);
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        doneMenuItem = menu.findItem(R.id.action_add);
        updateDoneMenu();
    }

    @Override
    public void onItemRemoved(Item item) {
        // In this picker, removal only toggles the item's selection.
        adapter.toggleSelection((Code) item);
        updateDoneMenu();
    }

    @Override
    public void onItemLongClick(Item item, View view) {
        // A long click goes through the same toggle as onItemRemoved.
        onItemRemoved(item);
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onStateChanged() {
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public boolean shouldShowFab() {
        return false;
    }

    @Override
    protected boolean isSearchExpandable() {
        return false;
    }
}
