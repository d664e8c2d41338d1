package com.telvavan.infoviewsims.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import com.telvavan.infoviewsims.R;

/**
 * One row per course: its name, weekdays, start and end time, and status.
 */
public class CourseAdapter extends MapRowAdapter {

	public CourseAdapter(Context mContext, List<HashMap<String, String>> data) {
		super(mContext, data, R.layout.rowcourse, R.id.tvcoursename, R.id.tvcourseweekdays, R.id.tvcoursetime, R.id.tvcoursestatus);
	}

	@Override
	protected String[] getTexts(HashMap<String, String> map) {
		// The time reads e.g. "08:00 - 09:30".
		return new String[]{map.get("Name"), map.get("Weekdays"), map.get("Start_Time") + " - " + map.get("End_Time"), map.get("Status")};
	}
}
