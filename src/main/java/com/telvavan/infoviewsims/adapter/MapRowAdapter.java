package com.telvavan.infoviewsims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the list adapters that show one row map per row as plain texts: the row layout is
 * inflated once per view and its text views, given by id, are filled from the map.
 */
public abstract class MapRowAdapter extends BaseAdapter {
	private Context mContext;
	private List<HashMap<String, String>> data;
	private int layout;
	private int[] ids;

	/**
	 * @param layout the row layout
	 * @param ids    the ids of the row's text views, in the order getTexts gives their texts
	 */
	public MapRowAdapter(Context mContext, List<HashMap<String, String>> data, int layout, int... ids) {
		this.mContext = mContext;
		this.data = data;
		this.layout = layout;
		this.ids = ids;
	}

	/**
	 * The texts of one row's text views, in the order of the ids.
	 */
	protected abstract String[] getTexts(HashMap<String, String> map);

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TextView[] holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(layout, parent, false);
			holder = new TextView[ids.length];
			for (int i = 0; i < ids.length; i++) {
				holder[i] = (TextView) view.findViewById(ids[i]);
			}
			view.setTag(holder);
		} else {
			holder = (TextView[]) view.getTag();
		}
		String[] texts = getTexts(data.get(position));
		for (int i = 0; i < holder.length; i++) {
			holder[i].setText(texts[i]);
		}
		return view;
	}
}
