package com.telvavan.infoviewsims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import com.telvavan.infoviewsims.R;

/**
 * One row per course: its name, weekdays, start and end time, and status.
 */
public class CourseAdapter extends BaseAdapter {
	private Context mContext;
	private List<HashMap<String, String>> data;

	public CourseAdapter(Context mContext, List<HashMap<String, String>> data) {
		this.mContext = mContext;
		this.data = data;
	}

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
		Holder holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.rowcourse, parent, false);
			holder = new Holder();
			holder.tvName = (TextView) view.findViewById(R.id.tvcoursename);
			holder.tvWeekdays = (TextView) view.findViewById(R.id.tvcourseweekdays);
			holder.tvTime = (TextView) view.findViewById(R.id.tvcoursetime);
			holder.tvStatus = (TextView) view.findViewById(R.id.tvcoursestatus);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		HashMap<String, String> map = data.get(position);
		holder.tvName.setText(map.get("Name"));
		holder.tvWeekdays.setText(map.get("Weekdays"));
		// e.g. "08:00 - 09:30"
		holder.tvTime.setText(map.get("Start_Time") + " - " + map.get("End_Time"));
		holder.tvStatus.setText(map.get("Status"));
		return view;
	}

	private class Holder {
		TextView tvName, tvWeekdays, tvTime, tvStatus;
	}
}
