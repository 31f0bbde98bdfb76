/*
 * Lays out a course's modules in a grid and interleaves extra rows: a shortcut before any module
 * after the first that allows one, a certificate row after the last module, and a more-lessons row
 * when the adapter is expanded. setModules builds a mixed list of Module objects and ModuleEntry
 * wrappers, and each element's class and fields decide its id, view type and span. Each holder
 * reads completion from the shared CourseProgressTracker when it is bound, and clicks go to the
 * listener from the base class. Stable ids are on, so ids must stay unique across modules and
 * entries.
 */
package com.ralritec.app.ui.learn;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.core.models.Module;
import com.ralritec.core.models.ModuleState;

import app.courses.CourseCacheManager;
import app.courses.CourseProgressTracker;

import java.util.ArrayList;
import java.util.List;

public class ModuleAdapter extends ModuleAdapterBase<RecyclerView.ViewHolder> {

    /**
     * Row that offers a jump ahead to its module; it collapses itself when every module before
     * that one is already complete.
     */
    public class ShortcutViewHolder extends RecyclerView.ViewHolder {

        private Module module;

        public ShortcutViewHolder(View view) {

            super(view);

            view.findViewById(R.id.shortcut_button).setOnClickListener(view2 -> {

                if(getListener() != null) {

                    getListener().onShortcutClick(module);

                }

            });

        }

        /**
         * Walks the list up to this holder's module, matched by identity and skipping entries. It
         * returns false at the first earlier module that is not complete, and true if all earlier
         * modules are complete or none come before it.
         */
        private boolean isPrecedingDone() {

            for(Object item : items) {

                if(!(item instanceof Module)) {

                    continue;

                }

                Module current = (Module)item;

                if(current == module) {

                    break;

                }

                if(!progress.isModuleComplete(current)) {

                    return false;

                }

            }

            return true;

        }

        public void bind(ModuleEntry item) {

            itemView.findViewById(R.id.vertical_line).setVisibility(View.GONE);
            module = item.module;

            if(isPrecedingDone()) {

                // Setting height to 0 along with GONE keeps the collapsed row from taking space;
                // the else branch restores both because holders are reused.
                itemView.setVisibility(View.GONE);
                itemView.getLayoutParams().height = 0;

            } else {

                itemView.setVisibility(View.VISIBLE);
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            }

        }

    }

    /**
     * Certificate row; its icon color follows the state of the entry's module, which setModules
     * sets to the last module.
     */
    public class CertificateViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        public CertificateViewHolder(View view) {

            super(view);

            icon = view.findViewById(R.id.certificate_icon);

            view.setOnClickListener(view2 -> {

                if(getListener() != null) {

                    getListener().onCertificateClick();

                }

            });

        }

        public void bind(ModuleEntry item) {

            ModuleState state = progress.getModuleState(item.module.getId());

            // State 1 tints with the primary alternative color, any other state with the tertiary
            // text color; SRC_IN replaces the icon's colors while keeping its shape.
            icon.getDrawable().setColorFilter(
                ColorUtils.resolveThemeColor(icon.getContext(), state.getState() == 1 ? R.attr.colorPrimaryAlternative : R.attr.textColorTertiary),
                    PorterDuff.Mode.SRC_IN
            );

        }

    }

    /**
     * Main module cell, subclassed by MoreLessonsViewHolder, which reuses its views but supplies
     * other images and click handling.
     */
    public class ModuleViewHolder extends RecyclerView.ViewHolder {

        protected FrameLayout circle;
        protected SimpleDraweeView icon;
        protected TextView name, counts;
        protected ProgressBar progressBar;
        protected Module module;
        protected ModuleState moduleState;

        public ModuleViewHolder(View view) {

            super(view);

            circle = view.findViewById(R.id.module_circle);
            icon = view.findViewById(R.id.module_icon);
            name = view.findViewById(R.id.module_name);
            counts = view.findViewById(R.id.module_counts);
            progressBar = view.findViewById(R.id.module_progress);

            ThemeUtils.tintProgressBarWith(progressBar, R.attr.colorPrimaryAlternative, R.attr.colorPrimaryDarkAlternative);

            view.setOnClickListener(view2 -> {

                if(getListener() != null) {

                    getListener().onModuleClick(module, moduleState);

                }

            });

        }

        public void bind(Module source) {

            module = source;
            moduleState = progress.getModuleState(module.getId());

            // States 0, 1 and 2 each get their own circle drawable, and only state 2 is also
            // tinted; any other state leaves the previous background, which a reused holder may
            // still show.
            switch(moduleState.getState()) {

                case 0:
                    circle.setBackgroundResource(R.drawable.module_disabled);
                    break;

                case 1:
                    circle.setBackgroundResource(R.drawable.module_normal);
                    break;

                case 2:
                    circle.setBackgroundResource(R.drawable.module_active);
                    circle.getBackground().setColorFilter(ColorUtils.resolveThemeColor(circle.getContext(), R.attr.colorPrimaryAlternative), PorterDuff.Mode.SRC_IN);
                    break;

            }

            name.setText(module.getName());

            // Counts show only when the module has lessons and its state is not 1; for example, 3
            // of 8 lessons completed are formatted with lesson_number_format.
            if(moduleState.getTotalLessons() > 0 && moduleState.getState() != 1) {

                counts.setText(context.getString(R.string.lesson_number_format,
                        moduleState.getCompletedLessons(),
                        moduleState.getTotalLessons())
                );

                counts.setVisibility(View.VISIBLE);

            } else {

                counts.setVisibility(View.GONE);

            }

            if(moduleState.getState() == 2) {

                // Integer percentage, truncated: 3 of 8 items gives 300 / 8 = 37.
                progressBar.setProgress(100 * moduleState.getCompletedItems() / moduleState.getTotalItems());
                progressBar.setVisibility(View.VISIBLE);

            } else {

                progressBar.setVisibility(View.GONE);

            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Elevation grows with state: 2 for state 0, 6 for state 1, 10 for state 2.
                circle.setElevation(2f + moduleState.getState() * 4f);

            }

            // setOldController lets Fresco reuse the controller on recycled views; the
            // first-available requests show the first image that loads.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().
                    setFirstAvailableImageRequests(createImageRequests()).setOldController(icon.getController()).build();

            icon.setController(controller);

        }

        /**
         * Tries the locally cached module icon before the remote URL; both use the adapter
         * position and a flag set when the state is 0.
         */
        protected ImageRequest[] createImageRequests() {

            return new ImageRequest[] {

                    ImageRequest.fromUri("file://" + CourseCacheManager.modulePath(context, ModuleAdapter.this.getPosition(), module.getId(), moduleState.getState() == 0)),
                    ImageRequest.fromUri(App.getInstance().getWorkManager().getModuleIconUrl(ModuleAdapter.this.getPosition(), module.getId(), moduleState.getState() == 0))

            };

        }

    }

    /**
     * Trailing row that reuses the module layout; it is bound by bindMoreLessons, never by bind,
     * so module and moduleState stay unset.
     */
    public class MoreLessonsViewHolder extends ModuleViewHolder {

        public MoreLessonsViewHolder(View view) {

            super(view);

            // Replaces the module click listener set by the parent constructor, since a View keeps
            // only one OnClickListener.
            view.setOnClickListener(view2 -> {

                if(getListener() != null) {

                    getListener().onMoreLessonsClick();

                }

            });

        }

        @Override
        protected ImageRequest[] createImageRequests() {

            // Icon for the header value first, then the icon for a null key as a fallback.
            return new ImageRequest[] {

                    ImageRequest.fromUri(App.getInstance().getWorkManager().getIconUrl(getHeader())),
                    ImageRequest.fromUri(App.getInstance().getWorkManager().getIconUrl(null))

            };

        }

        public void bindMoreLessons() {

            circle.setBackgroundResource(R.drawable.module_normal);
            name.setText(R.string.module_more_lessons);
            counts.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Same elevation as a module in state 1.
                circle.setElevation(6f);

            }

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().
                    setFirstAvailableImageRequests(createImageRequests()).setOldController(icon.getController()).build();

            icon.setController(controller);

        }

    }

    /**
     * Wraps a module for rows that are not the module itself; type serves as both the view type
     * and the span size of that row.
     */
    private class ModuleEntry {

        public long id;
        public int type;
        public Module module;

    }

    private CourseProgressTracker progress;
    private Context context;
    /**
     * Mixed list of Module and ModuleEntry objects built by setModules; every consumer branches on
     * the element's class.
     */
    private ArrayList<Object> items = new ArrayList<>();

    public ModuleAdapter(Context context, int id, CourseProgressTracker progress) {

        super(id, progress);

        this.context = context;
        this.progress = progress;

        // getItemId must then return unique, unchanging ids, hence the offset ids given to
        // entries.
        setHasStableIds(true);

    }

    @Override
    public void setModules(List<? extends Module> modules) {

        ArrayList<Object> o;

        // The previous list is kept only to compare its size with the new one.
        o = items;
        items = new ArrayList<>();

        Module module = null;

        for(int p = 0; p < modules.size(); ++p) {

            module = modules.get(p);

            // A shortcut row goes right before its module, never before the first module.
            if(p > 0 && module.isAllowShortcut()) {

                ModuleEntry entry = new ModuleEntry();

                // offset keeps entry ids apart from module ids
                entry.id = 10000000000L + module.getId();
                entry.module = module;
                entry.type = 5;

                items.add(entry);

            }

            items.add(module);

        }

        // module now holds the last module; with an empty list no certificate or more-lessons rows
        // are added.
        if(module != null) {

            ModuleEntry entry = new ModuleEntry();

            // The certificate takes the bare offset as its id.
            entry.id = 10000000000L;
            entry.module = module;
            entry.type = 6;

            items.add(entry);

            if(isExpanded()) {

                entry = new ModuleEntry();

                entry.module = module;
                entry.type = 7;

                items.add(entry);

            }

        }

        // With the same size, contents are refreshed in place across the whole range; a size
        // change forces a full refresh.
        if(o == null || o.size() != items.size()) {

            notifyDataSetChanged();

        } else {

            notifyItemRangeChanged(0, items.size());

        }

    }

    @Override
    public int getItemCount() {

        return items.size();

    }

    @Override
    public long getItemId(int position) {

        Object item = items.get(position);

        // Modules use their own id, and entries use the id chosen in setModules.
        return item instanceof Module ? ((Module)item).getId() : ((ModuleEntry)item).id;

    }

    @Override
    public int getItemViewType(int position) {

        Object item = items.get(position);

        return item instanceof Module ? 0 : ((ModuleEntry)item).type;

    }

    /**
     * Span per cell: module alignments 0, 1, 2 and 3 map to 1, 2, 4 and 3 columns; an entry spans
     * as many columns as its type, so a certificate (type 6) spans 6. Out-of-range positions and
     * unknown alignments get 1.
     */
    @Override
    public int getSpanSize(int position) {

        if(position < 0 || position >= items.size()) {

            return 1;

        }

        Object item = items.get(position);

        if(item instanceof Module) {

            switch(((Module)item).getAlignment()) {

                case 0:
                    return 1;

                case 1:
                    return 2;

                case 2:
                    return 4;

                case 3:
                    return 3;

            }

        }

        if(item instanceof ModuleEntry) {

            return ((ModuleEntry)item).type;

        }

        return 1;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Types 0 and 7 share the module layout; an unknown type leaves layoutId at 0.
        int layoutId = 0;

        switch(viewType) {

            case 0:
                layoutId = R.layout.view_module;
                break;

            case 5:
                layoutId = R.layout.view_shortcut;
                break;

            case 6:
                layoutId = R.layout.view_certificate;
                break;

            case 7:
                layoutId = R.layout.view_module;
                break;

        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        switch(viewType) {

            case 0:
                return new ModuleViewHolder(view);

            case 5:
                return new ShortcutViewHolder(view);

            case 6:
                return new CertificateViewHolder(view);

            case 7:
                return new MoreLessonsViewHolder(view);

        }

        // Unknown view types yield null.
        return null;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object item = items.get(position);

        // Plain modules always get a ModuleViewHolder; entries choose their binding by holder
        // class, and the more-lessons entry, the only remaining kind, ends in bindMoreLessons.
        if(item instanceof Module) {

            ((ModuleViewHolder)holder).bind((Module)item);

        } else {

            if(holder instanceof ShortcutViewHolder) {

                ((ShortcutViewHolder)holder).bind((ModuleEntry)item);

            } else if(holder instanceof CertificateViewHolder) {

                ((CertificateViewHolder)holder).bind((ModuleEntry)item);

            } else {

                ((MoreLessonsViewHolder)holder).bindMoreLessons();

            }

        }

    }

}
