/*
 * Project row holder for the native project kind. create inflates the native body layout into the
 * row's code_view_container and then builds the holder. The constructor finds the vote and comment
 * counters and tints their leading icons with the theme's iconColor. bindProject fills those
 * counters and shows the lock icon only for projects that are not public.
 */
package com.ralritec.app.ui.profile.projects;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.profile.Project;

public class NativeProjectViewHolder extends ProjectViewHolder {

    private TextView upvoteText;
    private TextView commentsText;
    private View lockIcon;


    /**
     * Private so holders are only made through create, which inflates the native layout before
     * these lookups run.
     */
    private NativeProjectViewHolder(View itemView, ProjectActionListener listener, boolean mode) {
        super(itemView, listener, mode);
        upvoteText = (TextView) itemView.findViewById(R.id.type_native_upvote_text_view);

        Drawable[] drawables = upvoteText.getCompoundDrawables();
        // Index 0 of getCompoundDrawables is the left drawable; SRC_IN keeps the icon's shape and
        // replaces its color with the theme color.
        drawables[0].setColorFilter(ColorUtils.resolveThemeColor(upvoteText.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);

        commentsText = itemView.findViewById(R.id.type_native_comments_text_view);

        drawables = commentsText.getCompoundDrawables();
        drawables[0].setColorFilter(ColorUtils.resolveThemeColor(commentsText.getContext(), R.attr.iconColor), PorterDuff.Mode.SRC_IN);

        lockIcon = itemView.findViewById(R.id.lock_icon_image_view);
    }

    public static NativeProjectViewHolder create(View itemView, ProjectActionListener listener, boolean editable) {
        LayoutInflater.from(itemView.getContext()).inflate(R.layout.view_code_native, (ViewGroup) itemView.findViewById(R.id.code_view_container), true);
        return new NativeProjectViewHolder(itemView, listener, editable);
    }

    @Override
    public void bindProject(Project project) {
        upvoteText.setText(String.valueOf(project.getVotes()));
        commentsText.setText(String.valueOf(project.getComments()));
        // Public projects hide the lock with GONE, so it takes no space in the row.
        lockIcon.setVisibility(project.isPublic() ? View.GONE : View.VISIBLE);
    }
}
