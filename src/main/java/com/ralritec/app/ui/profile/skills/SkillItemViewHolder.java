/*
 * Binds a skill row, colors it by its mine flag, and turns raw touches on the row's container into
 * either a tap or the start of a drag. A tap goes to RecyclerHolderListener.onHolderBound and a
 * drag to ItemDragStarter.onStartDrag; ManageSkillsAdapter passes itself as both. Partial rebinds
 * with PAYLOAD_STATUS_ICON call updateMineState alone.
 */
package com.ralritec.app.ui.profile.skills;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.RecyclerHolderListener;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.Skill;

public class SkillItemViewHolder extends AbstractFeedHolder implements View.OnTouchListener {

    /**
     * Payload key for a rebind that only recolors the row from its mine flag.
     */
    public static final String PAYLOAD_STATUS_ICON = "payloadStatusIcon";
    private TextView titleText;
    private SimpleDraweeView icon;
    private ImageView statusIcon;
    private RecyclerHolderListener clickListener;
    /**
     * Event time of the last ACTION_DOWN, used to tell a tap from a drag.
     */
    private long pressTime;
    private ItemDragStarter dragStarter;
    private View container;
    private Context context;

    private SkillItemViewHolder(View itemView, RecyclerHolderListener clickListener, ItemDragStarter dragStarter) {
        super(itemView);
        this.clickListener = clickListener;
        this.dragStarter = dragStarter;
        context = itemView.getContext();
        container = itemView.findViewById(R.id.manage_skill_container);
        titleText = (TextView) itemView.findViewById(R.id.manage_skill_title_text_view);
        icon = (SimpleDraweeView) itemView.findViewById(R.id.manage_skill_icon_drawee_view);
        statusIcon = (ImageView) itemView.findViewById(R.id.manage_skill_status_image_view);
        // Uses touch rather than click handling, so one listener can both detect taps and start
        // drags.
        container.setOnTouchListener(this);
    }

    public static SkillItemViewHolder create(ViewGroup parent, RecyclerHolderListener clickListener, ItemDragStarter dragStarter) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_skill, parent, false);
        return new SkillItemViewHolder(view, clickListener, dragStarter);
    }

    /**
     * mutate() gives this row its own copy of the icon drawable's state, so the filter or tint
     * does not reach other views loaded from the same resource.
     */
    public void updateMineState(boolean mine) {
        statusIcon.setImageResource(mine ? R.drawable.ic_add_white_rotated_32dp : R.drawable.ic_add_white_24dp);
        titleText.setTextColor(mine ? context.getResources().getColor(R.color.white) : ColorUtils.resolveThemeColor(context, R.attr.textColorPrimary));
        if (mine) {
            ColorUtils.applyColorFilter(context.getResources().getColor(R.color.white), statusIcon.getDrawable().mutate());
            ColorUtils.tintDrawables(context, R.attr.colorPrimary400, container.getBackground());
        } else {
            ColorUtils.tintDrawables(context, R.attr.textColorPrimary, statusIcon.getDrawable().mutate());
            ColorUtils.applyColorFilter(context.getResources().getColor(R.color.card_background), container.getBackground());
        }
    }

    public void onBind(Object item) {
        Skill skill = (Skill) item;

        titleText.setText(skill.getName());
        // The flag is unboxed here, so any skill bound to this holder needs a non-null mine flag.
        updateMineState(skill.isMine());
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(skill.getIconUrl()))
                .setOldController(icon.getController())
                .build();
        icon.setController(controller);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                // A release within the tap timeout is a tap. Example: with a 100 ms timeout, down
                // at 1000 and up at 1050 gives 50, a tap. At exactly the timeout, neither this
                // branch nor the drag branch fires.
                if (event.getEventTime() - pressTime < ViewConfiguration.getTapTimeout()) {
                    clickListener.onHolderBound(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement past the timeout asks for a drag, and asks again on every later move
                // event.
                if (event.getEventTime() - pressTime > ViewConfiguration.getTapTimeout()) {
                    dragStarter.onStartDrag(this);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
