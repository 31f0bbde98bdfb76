/*
 * Lets the author manage the list of lessons related to the one being created, and submit that
 * lesson. The lesson arrives in argLesson, and its related items are shown in a vertical list, or
 * loaded from Factory/GetLesson when the lesson has none. The add button opens
 * RelevantContentSelectionFragment with request code 9506; the lesson it returns replaces the
 * current one and is written back into the args. Items can be deleted through a popup menu. Back
 * navigation always returns the lesson, with its current related list, as an RESULT_OK result
 * under extra_user_lesson.
 */
package com.ralritec.app.ui.factory.lesson;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.learn.CollectionListAdapter;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;

public class RelevantContentFragment extends LessonFactoryBaseFragment implements View.OnClickListener {
    private View progressBar;
    private View headerView;
    private RecyclerView relevantRecycler;
    private CollectionListAdapter.CollectionItemAdapter adapter;
    private UserLesson lesson;
    private Button addButton;


    /**
     * The header and the recycler are always shown or hidden together.
     */
    private void setListVisibility(int visibility) {
        headerView.setVisibility(visibility);
        relevantRecycler.setVisibility(visibility);
    }

    private void loadRelevantLessons() {
        // A non-null list is shown even if it is empty. The add button is hidden once more than
        // three items are listed; for example, four items hide it and three keep it visible.
        if (lesson.getRelevantLessons() != null) {
            adapter.replaceItems(lesson.getRelevantLessons());
            addButton.setVisibility(adapter.getItemCount() > 3 ? View.INVISIBLE : View.VISIBLE);
            setListVisibility(View.VISIBLE);
        } else if (lesson.getId() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            getApp().getWebService().request(GetItemResult.class,
                    "Factory/GetLesson",
                    ParamMap.create().add("id", lesson.getId()), getItemResult -> {
                        // If the request succeeds but returns no items, the list visibility is
                        // left unchanged; only a failed request hides it.
                        progressBar.setVisibility(View.GONE);
                        if (getItemResult.isSuccessful()) {
                            ArrayList<Collection.Item> items = getItemResult.getLesson().getRelevantLessons();
                            if (items != null && items.size() > 0) {
                                adapter.replaceItems(items);
                                setListVisibility(View.VISIBLE);
                                // Storing the fetched items on the lesson means they travel with
                                // it to the selection screen and back to the caller.
                                lesson.setRelevantLessons(items);
                            }
                        } else {
                            setListVisibility(View.GONE);
                        }
                    });
        } else {
            setListVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Whatever the user did here, the lesson is handed back with RESULT_OK, so deletions and
        // additions reach the calling screen.
        Intent data = new Intent();
        data.putExtra("extra_user_lesson", lesson);
        setResultAndFinish(Activity.RESULT_OK, data);
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, not the result code. The returned lesson replaces the
        // current one, and it is also written to the args so a later add or result keeps the
        // latest version.
        if (requestCode == 9506 && data != null) {
            lesson = data.getParcelableExtra("extra_user_lesson");
            loadRelevantLessons();
            getArgsOrEmpty().putParcelable("argLesson", lesson);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Submit_lesson_button:
                // isUploading blocks repeated taps while an upload is in progress. The content
                // must be at least 256 characters once the tags are removed; for example,
                // "[b]hi[/b]" counts as two characters.
                if (!isUploading) {
                    // Strip formatting tags before checking the minimum content length
                    if (lesson.getContent().replaceAll("\\[(/)?(h[1-3]|b|u|i)\\]", "").length() >= 256) {
                        isUploading = true;
                        uploadLesson(lesson);
                    } else {
                        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                        builder.setTitle(getString(R.string.lf_lesson_length_error_title));
                        builder.setMessage(getString(R.string.lf_lesson_length_error_text));
                        builder.setPositiveButton(R.string.action_ok);
                        builder.setCancelable(true);
                        builder.create().show(getChildFragmentManager(), null);
                    }
                }
                break;
            case R.id.add_button:
                // The current lesson, with any deletions, is written into the args so the
                // selection screen works on it rather than on the one first passed in.
                if (lesson != null) {
                    getArgsOrEmpty().putParcelable("argLesson", lesson);
                }
                navigateForResultWithBundle(RelevantContentSelectionFragment.class, getArgsOrEmpty(), 9506);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lf_relevant_content_heading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_relevant_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.Submit_lesson_button).setOnClickListener(this);
        addButton = view.findViewById(R.id.add_button);
        progressBar = view.findViewById(R.id.progress_bar);
        addButton.setOnClickListener(this);
        relevantRecycler = view.findViewById(R.id.relevant_lessons_recyclerView);
        adapter = new CollectionListAdapter.CollectionItemAdapter();
        adapter.setItemLayoutRes(R.layout.view_collection_item_relevant);
        adapter.setLanguageColors(ColorUtils.loadLanguageColors(getResources()));
        adapter.setListener(new CollectionListAdapter.ItemMenuListener() {
            @Override
            public void onItemClicked(Collection.Item item) {

            }

            @Override
            public void onItemMenuClicked(View view, Collection.Item item) {
                // The popup anchors to the item's menu view and aligns to its end edge.
                PopupMenu menu = new PopupMenu(RelevantContentFragment.this.getContext(), view);
                menu.setGravity(Gravity.END);
                menu.getMenuInflater().inflate(R.menu.relevans_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(item1 -> {
                    if (item1.getItemId() == R.id.action_delete) {
                        // The position is read before removal, because indexOf would give -1
                        // afterwards and notifyItemRemoved needs the old index.
                        int position = adapter.getItems().indexOf(item);
                        // The item is removed from the lesson's list and from the adapter's list,
                        // so the returned lesson matches what is displayed.
                        lesson.getRelevantLessons().remove(item);
                        adapter.getItems().remove(item);
                        adapter.notifyItemRemoved(position);
                        addButton.setVisibility(View.VISIBLE);
                    }
                    return true;
                });
                menu.show();
            }

            @Override
            public void onLoadMore() {

            }
        });
        relevantRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        headerView = view.findViewById(R.id.relevants_header_textview);
        relevantRecycler.setAdapter(adapter);
        // The lesson is read after the adapter and header exist, because loadRelevantLessons uses
        // all three.
        lesson = getArgsOrEmpty().getParcelable("argLesson");
        loadRelevantLessons();
    }
}
