/*
 * Shows vendors, one map per row, through MapRowAdapter with the rowvendor layout and three text
 * views.
 */
package com.telvavan.infoviewsims.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import com.telvavan.infoviewsims.R;

/**
 * One row per vendor: its name, mobile number and email address.
 */
public class VendorsAdapter extends MapRowAdapter {

	public VendorsAdapter(Context mContext, List<HashMap<String, String>> data) {
		super(mContext, data, R.layout.rowvendor, R.id.tvvendorname, R.id.tvvendormobile, R.id.tvvendoremail);
	}

	@Override
	protected String[] getTexts(HashMap<String, String> map) {
		// Texts follow the constructor's id order: name, mobile number, email address, all shown
		// as stored in the map.
		return new String[]{map.get("Vendor_Name"), map.get("Vendor_Mobile_Number"), map.get("Vendor_Email_Address")};
	}
}
