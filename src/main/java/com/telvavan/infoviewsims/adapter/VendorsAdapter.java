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
 * One row per vendor: its name, mobile number and email address.
 */
public class VendorsAdapter extends BaseAdapter {
	private Context mContext;
	private List<HashMap<String, String>> data;

	public VendorsAdapter(Context mContext, List<HashMap<String, String>> data) {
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
			view = LayoutInflater.from(mContext).inflate(R.layout.rowvendor, parent, false);
			holder = new Holder();
			holder.tvName = (TextView) view.findViewById(R.id.tvvendorname);
			holder.tvMobile = (TextView) view.findViewById(R.id.tvvendormobile);
			holder.tvEmail = (TextView) view.findViewById(R.id.tvvendoremail);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		HashMap<String, String> map = data.get(position);
		holder.tvName.setText(map.get("Vendor_Name"));
		holder.tvMobile.setText(map.get("Vendor_Mobile_Number"));
		holder.tvEmail.setText(map.get("Vendor_Email_Address"));
		return view;
	}

	private class Holder {
		TextView tvName, tvMobile, tvEmail;
	}
}
