package com.telvavan.infoviewsims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per behavior record: its date, behavior type and details.
 */
public class BehaviorAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, String>> data;

	public BehaviorAdapter(Context mContext, ArrayList<HashMap<String, String>> data) {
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
			view = LayoutInflater.from(mContext).inflate(R.layout.rowbehavior, parent, false);
			holder = new Holder();
			holder.tvDate = (TextView) view.findViewById(R.id.tvbehaviordate);
			holder.tvBehavior = (TextView) view.findViewById(R.id.tvbehaviortype);
			holder.tvDetails = (TextView) view.findViewById(R.id.tvbehaviordetails);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		HashMap<String, String> map = data.get(position);
		holder.tvDate.setText(Utils.getDateForAPP(map.get("Behavior_Datetime")));
		holder.tvBehavior.setText(map.get("Behavior_Type"));
		holder.tvDetails.setText(map.get("Bahavior_Details"));
		return view;
	}

	private class Holder {
		TextView tvDate, tvBehavior, tvDetails;
	}
}
