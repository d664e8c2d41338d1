/*
 * Adapts a list of plain strings to a list view, one rowrecommendlist row per string, with each
 * row's position as its id.
 */
package com.telvavan.infoviewsims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import com.telvavan.infoviewsims.R;

/**
 * One row per option text, for the choice lists shown in a dialog.
 */
public class RecommendListAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> data;

	public RecommendListAdapter(Context mContext, List<String> data) {
		this.mContext = mContext;
		this.data = data;
	}

	@Override
	public int getCount() {
		// The caller's list is read on every call, so the adapter always shows what that list
		// currently holds.
		return data.size();
	}

	@Override
	public String getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A row is inflated only when the list offers no recycled view; a recycled row is reused
		// and only its text changes.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.rowrecommendlist, parent, false);
		}
		// Unlike MapRowAdapter, no holder is kept, so the text view is looked up again on every
		// call.
		TextView tvItem = (TextView) view.findViewById(R.id.tvrecommenditem);
		tvItem.setText(data.get(position));
		return view;
	}
}
