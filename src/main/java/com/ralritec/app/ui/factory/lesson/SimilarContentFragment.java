/*
 * Lists lessons similar to the one being created, passed in as arg_similar_lessons, and lets the
 * author open any of them or move on. Tapping an item opens a course, lesson or course-lesson
 * screen based on its item type. Next sets an OK result and moves on to LessonCreationFragment
 * with the same args. Cancel clears the back stack.
 */
package com.ralritec.app.ui.factory.lesson;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.learn.CollectionListAdapter;
import com.ralritec.app.ui.learn.CourseFragment;
import com.ralritec.app.ui.learn.CourseLessonTabFragment;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.core.models.Collection;

import app.bundle.BundleBuilder;

import java.util.ArrayList;

public class SimilarContentFragment extends LessonFactoryBaseFragment implements View.OnClickListener {

    /**
     * Filled in onCreateView, so it is set before onViewCreated gives it to the adapter.
     */
    private ArrayList<Collection.Item> similarLessons;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                clearBackStack();
                break;
            case R.id.next_button:
                // The OK result is set before the delayed move to LessonCreationFragment, which
                // receives the same args bundle.
                setResultAndReturn(Activity.RESULT_OK);
                navigateToPageDelayed(LessonCreationFragment.class, getArgsOrEmpty());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lf_similar_content_heading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        similarLessons = getArgsOrEmpty().getParcelableArrayList("arg_similar_lessons");
        return inflater.inflate(R.layout.fragment_similar_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.similar_lessons_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        CollectionListAdapter.CollectionItemAdapter adapter = new CollectionListAdapter.CollectionItemAdapter();
        adapter.setItemLayoutRes(R.layout.view_collection_item_relevant);
        adapter.replaceItems(similarLessons);
        adapter.setLanguageColors(ColorUtils.loadLanguageColors(getResources()));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new CollectionListAdapter.CollectionItemListener() {
            @Override
            public void onItemClicked(Collection.Item item) {
                // Type 1 opens CourseFragment with the id and name, type 2 opens LessonFragment
                // with lesson_id and lesson_name, and type 3 opens CourseLessonTabFragment with
                // only lesson_id. Any other type does nothing.
                switch (item.getItemType()) {
                    case 1:
                        navigateToPageWithBundle(CourseFragment.class, CourseFragment.createArgsWithName(item.getId(), item.getName()));
                        break;
                    case 2:
                        BundleBuilder builder = new BundleBuilder();
                        builder.putInt("lesson_id", item.getId());
                        builder.putString("lesson_name", item.getName());
                        navigateToPageWithBundle(LessonFragment.class, builder.getBundle());
                        break;
                    case 3:
                        BundleBuilder builder2 = new BundleBuilder();
                        builder2.putInt("lesson_id", item.getId());
                        navigateToPageWithBundle(CourseLessonTabFragment.class, builder2.getBundle());
                        break;
                }
            }

            @Override
            public void onLoadMore() {

            }

        });

        // Both buttons send their clicks to this fragment's onClick, which tells them apart by
        // view id.
        Button nextButton = view.findViewById(R.id.next_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }
}
