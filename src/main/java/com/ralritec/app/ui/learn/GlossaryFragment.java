/*
 * Shows the current course's glossary in a vertical RecyclerView. onCreateView sets up the list
 * and calls loadCourse. The loadGlossary override reads the glossary from the course session and
 * installs a new GlossaryAdapter, so glossaryList must already be set when it runs.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.core.models.Glossary;

import java.util.List;

public class GlossaryFragment extends LearnFragmentBase {
    protected RecyclerView glossaryList;
    protected List<Glossary> glossaryItems;

    @Override
    protected void loadGlossary(){
        super.loadGlossary();
        // Each call builds a fresh adapter from the session's course glossary.
        glossaryItems = getCourseSession().getCourse().getGlossary();
        GlossaryAdapter glossaryAdapter = new GlossaryAdapter(getContext(), glossaryItems);
        glossaryList.setAdapter(glossaryAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.page_title_glossary);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_glossary2, container, false);

        glossaryList = view.findViewById(R.id.glossary_list);
        glossaryList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Called after the list and its layout manager are ready, so a glossary that loads
        // immediately can be shown.
        loadCourse();
        return view;
    }


}
