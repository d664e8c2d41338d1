/*
 * Feeds behavior records, one map per row, to a list through MapRowAdapter, which inflates
 * rowbehavior and fills its three text views in the order the ids are given.
 */
package com.telvavan.infoviewsims.adapter;

import android.content.Context;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per behavior record: its date, behavior type and details.
 */
public class BehaviorAdapter extends MapRowAdapter {

	public BehaviorAdapter(Context mContext, ArrayList<HashMap<String, String>> data) {
		super(mContext, data, R.layout.rowbehavior, R.id.tvbehaviordate, R.id.tvbehaviortype, R.id.tvbehaviordetails);
	}

	@Override
	protected String[] getTexts(HashMap<String, String> map) {
		// Texts follow the constructor's id order: date, type, details; only the date is
		// reformatted, through Utils.getDateForAPP.
		return new String[]{Utils.getDateForAPP(map.get("Behavior_Datetime")), map.get("Behavior_Type"), map.get("Bahavior_Details")};
	}
}
