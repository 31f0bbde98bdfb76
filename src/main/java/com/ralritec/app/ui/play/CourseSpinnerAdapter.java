/*
 * Feeds a spinner with courses, using two row layouts. A course with id 0 is a header row (view
 * type 1) with its own layout and no icon. Every other course uses the item layout and gets its
 * icon URL from the work manager by course id. Because getViewTypeCount returns 2, a recycled
 * convertView matches the row's type, which is why getView inflates only when convertView is null.
 */
package com.ralritec.app.ui.play;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.core.models.CourseBase;
import com.ralritec.core.models.CourseInfo;

import java.util.List;

public class CourseSpinnerAdapter extends BaseAdapter{

    private List<CourseBase> courses;
    /**
     * False unless the two-argument constructor sets it.
     */
    private boolean showLanguage;

    public CourseSpinnerAdapter(List<CourseBase> courses){
        this.courses = courses;
    }

    public CourseSpinnerAdapter(List<CourseBase> courses, boolean showLanguage){
        this(courses);
        this.showLanguage = showLanguage;
    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public int getCount(){
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the course itself, so a header row has id 0.
        return courses.get(position).getId();
    }

    @Override
    public int getItemViewType(int position){
        return courses.get(position).getId() == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean header = getItemViewType(position) == 1;
        if(convertView == null){
            if(header) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_course_selection_item, parent, false);
            }else{
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_course_spinner_white_item, parent, false);
            }
        }

        CourseBase course = courses.get(position);

        SimpleDraweeView courseIcon = convertView.findViewById(R.id.course_icon);
        TextView courseName = convertView.findViewById(R.id.course_name);

        // CourseInfo entries show their language name when showLanguage is on; every other row shows
        // the course name.
        if(showLanguage && course instanceof CourseInfo){
            courseName.setText(((CourseInfo)course).getLanguageName());
        }else{
            courseName.setText(course.getName());
        }

        if(!header) {
            // Header rows never set an icon.
            courseIcon.setImageURI(App.getInstance().getWorkManager().getCourseIconUrl(course.getId()));
        }

        return convertView;
    }
}
