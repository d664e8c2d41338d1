/*
 * List adapter that draws one invoice entry row for each map in data. Each row has an item field
 * whose suggestions come from spArray, plus amount and details fields. An image in the row opens
 * or closes the suggestion list. Views are recycled through a Holder kept in the row's tag. The
 * data list supplies only the row count and getItem, and no row fields are filled from it.
 */
package com.telvavan.infoviewsims.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.telvavan.infoviewsims.R;

import java.util.HashMap;
import java.util.List;

public class InvoiceAdapter extends BaseAdapter {
	private Context mContext;
	private List<HashMap<String, String>> data;
	private List<String> spArray;


	public InvoiceAdapter(final Context mContext,
			List<HashMap<String, String>> data,
			List<String> spArray) {
		this.data = data;
		this.mContext = mContext;
		this.spArray = spArray;

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, String> getItem(final int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The list position doubles as the id, so ids change when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		Holder holder;
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.rowcreateinvoice, parent, false);
			holder = new Holder();
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();

		}
		// Views are looked up again on every call, even for recycled rows, so the holder's fields
		// always point at the current row.
		holder.spinner = (AutoCompleteTextView) view.findViewById(R.id.spitem);
		ImageView imgSpinner = (ImageView) view.findViewById(R.id.imgitem);
		// holder is assigned in both branches, so a final copy is needed for the click listener to
		// capture it.
		final Holder finalHolder = holder;
		imgSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (finalHolder.spinner.isPopupShowing()) {
					finalHolder.spinner.dismissDropDown();
				} else {
					finalHolder.spinner.showDropDown();
				}

			}
		});
		holder.etAmount = (EditText) view.findViewById(R.id.etamount);
		holder.etDetails = (EditText) view.findViewById(R.id.etdetails);
		// A new adapter over the shared spArray is built for every row each time it is drawn.
		ArrayAdapter<String> adatper = new ArrayAdapter<>(
				mContext, R.layout.spinner_item, spArray);
		adatper.setDropDownViewResource(R.layout.spinner_item);
		holder.spinner.setAdapter(adatper);
		return view;
	}
	private class Holder {
		AutoCompleteTextView spinner;
		EditText etAmount, etDetails;

	}
}
