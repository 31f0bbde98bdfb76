/*
 * Shows AppAccount entries in a RecyclerView, one row per account with its name, avatar image and
 * an icon for each installed package listed in its session ids. Callers change the list through
 * addItem and removeItem, which notify the adapter of the single changed position. Each row's
 * holder forwards taps to the registered OnXAppClickListener with the account and position from
 * its last bind.
 */
package com.ralritec.app.ui.xapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.xapp.AccountSessionManager.AppAccount;

import java.util.ArrayList;
import java.util.List;

public class XAppAdapter extends RecyclerView.Adapter<XAppAdapter.XAppViewHolder> {
	private Context context;
	private List<AppAccount> items;
	private OnXAppClickListener clickListener;

	public XAppAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<>();
	}

	/**
	 * Appends at the end, so the inserted position is the new size minus one; adding to a list of
	 * 3 notifies position 3.
	 */
	public void addItem(AppAccount item) {
		items.add(item);
		notifyItemInserted(items.size() - 1);
	}

	/**
	 * Matches by equals on AppAccount and returns -1 when the account is absent.
	 */
	public int indexOf(AppAccount item) {
		return items.indexOf(item);
	}

	/**
	 * The position must be inside the list, otherwise List.remove throws before any notification
	 * is sent.
	 */
	public void removeItem(int position) {
		items.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public XAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemView = inflater.inflate(R.layout.view_xapp_item, parent, false);
		return new XAppViewHolder(itemView);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(XAppViewHolder holder, int position) {
		holder.bind(items.get(position), position);
	}

	public void setOnXAppClickListener(OnXAppClickListener listener) {
		clickListener = listener;
	}

	public interface OnXAppClickListener {
		void onXAppClick(AppAccount xApp, int position);
	}

	public class XAppViewHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView avatarView;
		private TextView nameView;
		private ViewGroup packagesContainer;
		/**
		 * Position and account are captured at bind time and read by the click handler, so a tap
		 * reports the values from the holder's most recent bind.
		 */
		private int position;
		private AppAccount xApp;

		public XAppViewHolder(View itemView) {
			super(itemView);
			avatarView = itemView.findViewById(R.id.xapp_avatar);
			nameView = itemView.findViewById(R.id.xapp_name);
			packagesContainer = itemView.findViewById(R.id.xapp_packages);

			itemView.setOnClickListener(v -> {
				if (clickListener != null) {
					clickListener.onXAppClick(xApp, position);
				}
			});
		}

		public void bind(AppAccount app, int position) {
			this.xApp = app;
			this.position = position;

			nameView.setText(app.getName());
			avatarView.setImageURI(app.getAvatarUrl());

			// Holders are recycled, so icons left by an earlier bound account are removed first;
			// otherwise they would pile up.
			packagesContainer.removeAllViews();
			for (int i = 0; i < app.getSessionIds().size(); i++) {
				try {
					Drawable icon = context.getPackageManager().getApplicationIcon(app.getSessionIds().get(i));
					ImageView iconView = new ImageView(context);
					iconView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, 1f));
					iconView.setAdjustViewBounds(true);
					iconView.setImageDrawable(icon);
					packagesContainer.addView(iconView);
				} catch (PackageManager.NameNotFoundException nameNotFoundException) {
					nameNotFoundException.printStackTrace();
				}
			}
		}
	}
}
