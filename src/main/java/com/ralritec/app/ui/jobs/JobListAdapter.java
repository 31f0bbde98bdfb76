/*
 * Shows job posts in a RecyclerView built on LoadMoreAdapter, which asks this class for the
 * content count, content holders and bindings, and calls onLoadMore when more rows are wanted.
 * setJobs swaps in the whole list and redraws it. Each holder renders a post's logo, title and
 * location, plus an optional company, date and applied marker, and hides its divider on the last
 * row. Row taps and load-more requests both go to the single OnJobClickListener, which must be set
 * before either can happen.
 */
package com.ralritec.app.ui.jobs;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.theme.CountryFlags;
import com.ralritec.app.ui.base.LoadMoreAdapter;
import app.bundle.DateUtils;
import com.ralritec.core.models.JobPost;

import java.util.List;

public class JobListAdapter extends LoadMoreAdapter<JobListAdapter.JobViewHolder> {

    private List<JobPost> jobs;
    private OnJobClickListener listener;
    private int itemLayoutRes = R.layout.item_job;
    private boolean showTypeInTitle = true;

    @Override
    public int getContentCount() {
        // A null list counts as empty, so the adapter can be attached before setJobs is called.
        return jobs == null ? 0 : jobs.size();
    }

    @Override
    protected void onLoadMore() {
        // Forwarded straight to the listener; with no listener set, this throws.
        listener.onLoadMore();
    }

    @Override
    public void onBindContent(JobViewHolder holder, int position) {
        holder.bind(jobs.get(position));
        // Position is checked against the job list itself, so only the final post hides its
        // divider.
        holder.setLastItem(position == jobs.size() - 1);
    }

    @Override
    public JobViewHolder createContentHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(itemLayoutRes, parent, false);

        return new JobViewHolder(view);
    }

    public void setJobs(List<JobPost> jobs) {
        // The caller's list reference is kept rather than copied, so later changes to it show up
        // on the next bind; notifyDataSetChanged rebinds every row.
        this.jobs = jobs;
        notifyDataSetChanged();
    }

    public void setOnJobClickListener(OnJobClickListener listener) {
        this.listener = listener;
    }

    /**
     * A single callback for both paging and row taps.
     */
    public interface OnJobClickListener {
        void onLoadMore();
        void onJobClick(JobPost post);
    }

    /**
     * Inner rather than static so it can read the adapter's listener and showTypeInTitle.
     */
    public class JobViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private TextView titleView;
        private TextView companyView;
        private TextView locationView;
        private TextView dateView;
        private TextView appliedView;
        private View dividerView;
        private SimpleDraweeView logoView;
        private JobPost job;

        /**
         * Views are looked up once per holder; companyView, dateView, appliedView and dividerView
         * may be absent from the inflated layout and are null-checked where they are used.
         */
        public JobViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.job_title);
            companyView = itemView.findViewById(R.id.company_name);
            locationView = itemView.findViewById(R.id.job_location);
            dateView = itemView.findViewById(R.id.job_post_date);
            appliedView = itemView.findViewById(R.id.applied_text);
            dividerView = itemView.findViewById(R.id.divider);
            logoView = itemView.findViewById(R.id.company_icon);
            ColorUtils.setPlaceholderTint(logoView, R.drawable.ic_company);

            itemView.setOnClickListener(this);
        }

        /**
         * Joins the country name and the city with ", " only when both are present. Example:
         * "France" and "Lyon" give "France, Lyon"; an empty country gives "Lyon"; a null city
         * gives "France"; both missing give "".
         */
        private String formatLocation(JobPost job, Context context) {
            StringBuilder sb = new StringBuilder();
            final String country = CountryFlags.getCountryName(context, job.getCountry());
            final String city = job.getCity();

            if (!country.isEmpty()) {
                sb.append(country);
            }

            if (city != null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(city);
            }

            return sb.toString();
        }

        /**
         * Stores the post so onClick can report it, then fills each view; the recruiter must be
         * non-null because its logo URL and name are read without checks.
         */
        public void bind(JobPost job) {
            this.job = job;

            logoView.setImageURI(job.getRecruiter().getCompanyLogoUrl());

            if (showTypeInTitle) {
                // Both spans start at the title's length, so only the bullet and the type are
                // styled. Example: title "Developer" and type "Contract" give "Developer •
                // Contract", and indices 9 up to 20 are drawn in the tertiary text color at 90%
                // size.
                final String text = String.format("%s \u2022 %s", job.getTitle(), job.getType());
                SpannableString ss = new SpannableString(text);
                ss.setSpan(new ForegroundColorSpan(
                                ColorUtils.resolveThemeColor(titleView.getContext(), R.attr.textColorTertiary)),
                        job.getTitle().length(), text.length(), 0);
                ss.setSpan(new RelativeSizeSpan(0.9f), job.getTitle().length(), text.length(), 0);

                titleView.setText(ss);
            } else {
                titleView.setText(job.getTitle());
            }

            locationView.setText(formatLocation(job, locationView.getContext()));

            if (companyView != null) {
                companyView.setText(job.getRecruiter().getCompanyName());
            }

            if (dateView != null) {
                dateView.setText(DateUtils.formatSmart(job.getPostDate(),
                        dateView.getContext()));
            }

            if (appliedView != null) {
                // GONE rather than INVISIBLE, so the applied label takes no space on posts that
                // have not been applied to.
                appliedView.setVisibility(job.isApplied() ? View.VISIBLE : View.GONE);
            }
        }

        // The last item hides its divider
        void setLastItem(boolean isLast) {
            if (dividerView == null)
                return;

            // INVISIBLE keeps the divider's space, so the last row stays the same height as the
            // others.
            dividerView.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Reports the post from the latest bind, so a recycled holder always reports the row
            // it currently shows.
            listener.onJobClick(job);
        }
    }
}
