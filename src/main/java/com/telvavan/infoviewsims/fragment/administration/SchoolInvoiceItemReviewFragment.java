/*
 * Shows the school's billable invoice items from a cached JSON list, with a search box that
 * filters them by name. Tapping a row opens an edit dialog with two tabs: one for the item's own
 * fields and one listing every cached classroom with a checkbox and a per-class amount. Per-class
 * state lives in the shared listOfClasses maps as "ischecked" and "amount" strings. Opening the
 * dialog resets those keys, then fills them from the server's links for that item. Submitting
 * sends one PUT with the item fields and the checked classes, then reloads the item cache from the
 * server and rebuilds the screen.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolInvoiceItemReviewFragment extends BaseFragment{

	/**
	 * Search input; clearing it from getData fires the filter watcher with an empty string, which
	 * matches every item.
	 */
	private EditText edtSearch;
	private LinearLayout llItems;
	UserPreference pref; 
	
	/**
	 * Every item parsed from the preference cache; the search filter always scans this full list,
	 * not what is on screen.
	 */
	private ArrayList<HashMap<String, String>> listOfInvoiceItems = new ArrayList<HashMap<String,String>>();
	/**
	 * Cached classrooms, each a map with "Classroom_Name" and "Classroom_Identifier" plus the
	 * dialog's "ischecked" and "amount" keys; the dialog, its listeners and the link fetch all
	 * share these map objects.
	 */
	private ArrayList<HashMap<String, String>> listOfClasses = new ArrayList<HashMap<String,String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getData must run after initUI because it clears edtSearch and llItems; pref is created
		// first since getData reads both caches through it.
		View rootView = inflater.inflate(R.layout.schoolinvoiceitemreview, container, false);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.invoice_item_review));
		initUI(rootView);
		getData();
		
		return rootView;
	}
	
	private void initUI(View v) {
		llItems = (LinearLayout) v.findViewById(R.id.llitems);
		edtSearch = (EditText) v.findViewById(R.id.edtsearch);
		edtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Case-insensitive substring match, so typing "fee" keeps an item named "Tuition
				// Fee". Only a non-empty result replaces the rows; otherwise the previous rows
				// stay on screen.
				ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String,String>>();
				for (HashMap<String, String> item : listOfInvoiceItems) {
					if (item.get("Name").toLowerCase().contains(s.toString().toLowerCase()))
						resultList.add(item);
				}
				if (resultList.size() > 0) {
					setData(resultList);
				}
			}
		});
	}
	
	/**
	 * Rebuilds every row from scratch; displayList may be the full list or a filtered one holding
	 * the same map objects.
	 */
	private void setData(final ArrayList<HashMap<String, String>> displayList) {
		llItems.removeAllViews();
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		for (int i = 0; i < displayList.size(); i++) {
			final View rowView = mInflater.inflate(R.layout.rowschoolinvoiceitemreview, llItems, false);
			// The tag is the row's index in displayList, so the click handler opens the map from
			// the list this row came from.
			rowView.setTag(i);
			HashMap<String, String> data = displayList.get(i);
			TextView tvName = (TextView) rowView.findViewById(R.id.tvschoolinvoiceitem);
			TextView tvAmount = (TextView) rowView.findViewById(R.id.tvdefaultamount);
			TextView tvPriority = (TextView) rowView.findViewById(R.id.tvpriority);
			TextView tvGrpTag = (TextView) rowView.findViewById(R.id.tvgrouptag);
			tvName.setText(data.get("Name"));
			if (data.get("Default_Amount") != null)
				tvAmount.setText(new DecimalFormat("#,###,##0.00").format(Double.parseDouble(data.get("Default_Amount"))));
			else
				tvAmount.setText("n/a");
			if (data.get("Priority") != null)
				tvPriority.setText(data.get("Priority"));
			else
				tvPriority.setText("n/a");
			tvGrpTag.setText(getTextDesk(data.get("Group_Tag")));
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer) rowView.getTag();
					HashMap<String, String> map = displayList.get(position);
					schoolInvoiceItemReviewDialog(map);
				}
			});
			llItems.addView(rowView);
		}
	}

	/**
	 * Runs when a row is tapped; every edit and the final PUT use this item's map.
	 */
	private void schoolInvoiceItemReviewDialog(final HashMap<String, String> item){
		// Reset class selections before the linked classes are loaded for this item
		for (int i = 0; i < listOfClasses.size(); i++) {
			// Clears the previous item's choices so only classes linked to this item come back
			// checked once getInvoiceItemClasses merges the server data.
			HashMap<String, String> temp = listOfClasses.get(i);
			temp.put("ischecked", "false");
			temp.remove("amount");
			listOfClasses.set(i, temp);
		}
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.schoolinvoiceitemreviewdialog);
		dialog.setTitle(getString(R.string.update_bill_item));
		Button btn_submit=(Button)dialog.findViewById(R.id.submit);
		
		LinearLayout llAddClasses = (LinearLayout) dialog.findViewById(R.id.lladdclasses);
		LinearLayout llItem = (LinearLayout) dialog.findViewById(R.id.llupdateitem);
		final TextView tvItem = (TextView) dialog.findViewById(R.id.tvitemdetails);
		final TextView tvAddClasses = (TextView) dialog.findViewById(R.id.tvaddclasses);
		EditText etItemName = (EditText) dialog.findViewById(R.id.etitemname);
		EditText etItemDesc = (EditText) dialog.findViewById(R.id.etitemdesc);
		EditText edtAmount = (EditText) dialog.findViewById(R.id.etdefaultamount);
		EditText edtPriority = (EditText) dialog.findViewById(R.id.etpriority);
		EditText edtTag = (EditText) dialog.findViewById(R.id.etgrouptag);
		
		tvAddClasses.setPaintFlags(tvAddClasses.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		tvItem.setPaintFlags(tvItem.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		
		etItemName.setText(item.get("Name"));
		etItemDesc.setText(item.get("Description"));
		// US symbols keep a dot separator, e.g. 1234.5 becomes "1234.50", so Double.parseDouble
		// can read the field back on submit in any device locale.
		DecimalFormat format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		edtAmount.setText(format.format(Double.parseDouble(item.get("Default_Amount"))));
		edtPriority.setText(item.get("Priority"));
		edtTag.setText(getText(item.get("Group_Tag")));
		
		tvItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches to the item-fields tab and restyles both tab headers to mark which one
				// is active.
				llAddClasses.setVisibility(View.GONE);
				llItem.setVisibility(View.VISIBLE);
				tvItem.setBackgroundResource(R.color.head_bottom_blue_color);
				tvItem.setTextColor(getResources().getColor(R.color.whitecolor));
				tvAddClasses.setBackgroundResource(R.color.whitecolor);
				tvAddClasses.setTextColor(getResources().getColor(R.color.lightcolor));
			}
		});
		
		tvAddClasses.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				llAddClasses.setVisibility(View.VISIBLE);
				llItem.setVisibility(View.GONE);
				tvAddClasses.setBackgroundResource(R.color.head_bottom_blue_color);
				tvAddClasses.setTextColor(getResources().getColor(R.color.whitecolor));
				tvItem.setBackgroundResource(R.color.whitecolor);
				tvItem.setTextColor(getResources().getColor(R.color.lightcolor));
				
				// The class rows are rebuilt on every visit to this tab from the current
				// listOfClasses values, so checks and amounts typed earlier survive tab switches.
				llAddClasses.removeAllViews();
				LayoutInflater mInflater = LayoutInflater.from(getActivity());
				if (listOfClasses.size() > 0) {
					for (int i = 0; i < listOfClasses.size(); i++) {
						final View convertView = mInflater.inflate(R.layout.rowsetupclassroominvoiceitems, llAddClasses, false);
						convertView.setTag(i);
						CheckBox chk = (CheckBox) convertView.findViewById(R.id.checkbox);
						EditText edtAmount = (EditText) convertView.findViewById(R.id.edtamount);
						
						HashMap<String, String> temp = listOfClasses.get(i);
						chk.setText(temp.get("Classroom_Name"));
						// Fills in a missing "ischecked" key so the submit loop can always call
						// equalsIgnoreCase on it.
						if (temp.containsKey("ischecked")) {
							if (temp.get("ischecked").equals("true"))
								chk.setChecked(true);
							else
								chk.setChecked(false);
						} else
							temp.put("ischecked", "false");
						// A stored amount such as "250" shows as "250.00"; a class with no amount
						// gets "0.00" in its map while its field stays empty.
						if (temp.containsKey("amount")) {
							DecimalFormat format=new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
							edtAmount.setText(format.format(Double.parseDouble(temp.get("amount"))));
						} else
							temp.put("amount", "0.00");
						
						chk.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int position = (Integer) v.getTag();
								// The map to update is found through the row's tag, which holds
								// the same index i as the checkbox tag.
								int pos = (Integer) convertView.getTag();
								HashMap<String, String> temp = listOfClasses.get(pos);
								CheckBox chk = (CheckBox) v;
								Log.d("position", ""+position);
								if (chk.isChecked()) {
									temp.put("ischecked", "true");
								} else {
									temp.put("ischecked", "false");
								}
								listOfClasses.set(pos, temp);
							}
						});
						
						edtAmount.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								int position = (Integer) convertView.getTag();
								HashMap<String, String> temp = listOfClasses.get(position);
								// Every edit is written straight into the shared map; an emptied
								// field stores "", and submit reads these strings rather than the
								// EditTexts.
								if (s.toString().length() > 0) {
									temp.put("amount", convertNullToZerp(s.toString()));
								} else
									temp.put("amount", "");
								listOfClasses.set(position, temp);
							}
						});
						
						convertView.setTag(i);
						chk.setTag(i);
						llAddClasses.addView(convertView);
					}
				} else {
					displayMessage(getString(R.string.fail_record));
				}
				
			}
		});
		
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: name, description, amount present, amount not negative.
				// Each failure switches back to the item tab so the field that gets focus is
				// visible.
				if (etItemName.getText().toString().trim().length()<=0) {
					llItem.setVisibility(View.VISIBLE);
					llAddClasses.setVisibility(View.GONE);
					etItemName.requestFocus();
					displayMessage("Enter Invoice Name");
				}else if (etItemDesc.getText().toString().trim().length()<=0) {
					llItem.setVisibility(View.VISIBLE);
					llAddClasses.setVisibility(View.GONE);
					etItemDesc.requestFocus();
					displayMessage("Enter Description");
				}else if (edtAmount.getText().toString().trim().length()<=0) {
					llItem.setVisibility(View.VISIBLE);
					llAddClasses.setVisibility(View.GONE);
					edtAmount.requestFocus();
					displayMessage("Enter Amount");
				}else if (Double.parseDouble(edtAmount.getText().toString())<0) {
					llItem.setVisibility(View.VISIBLE);
					llAddClasses.setVisibility(View.GONE);
					edtAmount.requestFocus();
					displayMessage("Amount cannot be less than 0");
				} else {
					JSONObject json=new JSONObject();
					JSONArray jsonArray=new JSONArray();
				try {
					if (listOfClasses.size() > 0) {
						for (int i = 0; i < listOfClasses.size(); i++) {
							HashMap<String, String> temp = listOfClasses.get(i);
							JSONObject jobj=new JSONObject();
							// Only checked classes are sent; each becomes one entry tying this
							// item's identifier to the classroom with its parsed amount.
							if (temp.get("ischecked").equalsIgnoreCase("true")) {
								// A checked class with no amount key, or whose amount does not
								// parse to zero or more, stops the submit with a message naming
								// that class.
								if (!temp.containsKey("amount")) {
									displayMessage(getString(R.string.enter) + " " + getString(R.string.amount1) + " for " + temp.get("Classroom_Name"));
									return;
								}
								if (!(Double.parseDouble(convertNullToZerp(temp.get("amount")))>=0)) {
									displayMessage(getString(R.string.enter) + " " + getString(R.string.amount1) + " for " + temp.get("Classroom_Name"));
									return;
								}
								jobj.put("School_Invoice_Item_Identifier", item.get("School_Invoice_Item_Identifier"));
								jobj.put("Classroom_Identifier", temp.get("Classroom_Identifier"));
								jobj.put("Class_Amount", Double.parseDouble(convertNullToZerp(temp.get("amount"))));
								jsonArray.put(jobj);
							}
						}
					
					json.put("School_Invoice_Item_Identifier", item.get("School_Invoice_Item_Identifier"));
					json.put("School_Invoice_Item_Name", etItemName.getText().toString().trim());
					json.put("School_Invoice_Item_Description", etItemDesc.getText().toString().trim());
					json.put("Default_Amount", Double.parseDouble(edtAmount.getText().toString()));
					json.put("Group_Tag", edtTag.getText().toString());
					// Priority is sent as an integer only when the field has text; otherwise the
					// key is left out of the body.
					if (edtPriority.getText().toString().trim().length() > 0)
						json.put("Priority", Integer.parseInt(edtPriority.getText().toString()));
					json.put("Updated_By", pref.getName());
					json.put("Class_Invoice_List", jsonArray);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("url", Constant.URL + "update_invoice_item");
					map.put("body", json.toString());
					// The update goes out as a PUT with the JSON string as the body.
					new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
						
						@Override
						public void onSuccess(String result) {
							try {
								// On success the item cache is reloaded before the dialog closes;
								// refresh then calls getData, which rebuilds the list and the
								// classroom maps.
								refresh();
								dialog.dismiss();
								displaySuccessAlert(result);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailed(String result) {
							dialog.dismiss();
							displayErrorAlert(result);
						}
					});
		}
					} catch (Exception e) {
						// JSON errors and bad numbers inside the try, such as a non-numeric
						// priority, end here with a generic message instead of sending.
						e.printStackTrace();
						displayMessage("Please check the entered values");
					}
				}
			}
		});
		
		dialog.show();
		// The linked classes are fetched after the dialog is shown; the classes tab is enabled and
		// recoloured only once they arrive.
		getInvoiceItemClasses(item.get("School_Invoice_Item_Identifier"), tvAddClasses);
	}

	/**
	 * Rebuilds both lists from the preference caches; because listOfClasses gets fresh maps, any
	 * earlier "ischecked" and "amount" values are dropped.
	 */
	private void getData() {
		listOfInvoiceItems.clear();
		edtSearch.setText("");
		llItems.removeAllViews();
		try {
			JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
					map.put("Name", jsonObject.getString("School_Invoice_Item_Name"));
					map.put("Default_Amount", jsonObject.getString("Default_Amount"));
					// optString gives an empty string for a missing key, while the required fields
					// use getString and throw JSONException if absent.
					map.put("Priority", jsonObject.optString("Priority"));
					map.put("Description", jsonObject.optString("School_Invoice_Item_Description"));
					map.put("Group_Tag", jsonObject.optString("Group_Tag"));
					listOfInvoiceItems.add(map);
				}
				setData(listOfInvoiceItems);
			} else {
				displayMessage(getString(R.string.fail_record));
			}
			// The classroom cache is parsed in the same try block, so a parse error in the item
			// cache also leaves listOfClasses empty.
			listOfClasses.clear();
			JSONArray jsonArray2 = new JSONArray(pref.getClassroomCache());
			if (jsonArray2.length() > 0) {
				for (int i = 0; i < jsonArray2.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject jobj = jsonArray2.getJSONObject(i);
					map.put("Classroom_Name", jobj.getString("Classroom_Name"));
					map.put("Classroom_Identifier", jobj.getString("Classroom_Identifier"));
					listOfClasses.add(map);
				}
			}
		} catch (JSONException e) {
			// Parse failures are only logged; the screen keeps whatever the lists held before the
			// error.
			Log.e("Invoice Item Review", e.getMessage());
		}
	}
	
	/**
	 * Fetches the classrooms already linked to one item and merges them into listOfClasses in
	 * place.
	 */
	private void getInvoiceItemClasses(String id, final TextView tvLinkedClasses) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "transaction/school_invoice_items?school_id="+pref.getSchoolId()+"&invoice_item_id=" + id);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			
			@Override
			public void onSuccess(String result) {
				// The callback may arrive after the fragment is detached; isAdded guards the
				// getResources call and the view update.
				if (isAdded()) {
					try {
						JSONArray array = new JSONArray(result);
						for (int k = 0; k < listOfClasses.size(); k++) {
							HashMap<String, String> map = listOfClasses.get(k);
							for (int i = 0; i < array.length(); i++) {
								JSONObject jobj = array.getJSONObject(i);
								// Each response entry is compared with every cached class by
								// identifier, ignoring case. For example, an entry with
								// Classroom_Identifier "7" and Class_Amount 250 marks class "7"
								// checked with amount "250".
								if (jobj.getString("Classroom_Identifier").equalsIgnoreCase(map.get("Classroom_Identifier"))) {
									map.put("ischecked", "true");
									// A null Class_Amount still marks the class checked but leaves
									// "amount" unset, so the tab later fills in "0.00".
									if (!jobj.isNull("Class_Amount"))
										map.put("amount", jobj.getString("Class_Amount"));
								}
							}
							listOfClasses.set(k, map);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even when the response fails to parse, so the tab can still be opened
					// with whatever the maps hold.
					tvLinkedClasses.setEnabled(true);
					tvLinkedClasses.setTextColor(getResources().getColor(R.color.lightcolor));
				}
			}
			
			@Override
			public void onFailed(String result) {
			}
		});
	}
	
	/**
	 * Reloads every invoice item for the school, stores the raw response as the new cache, then
	 * rebuilds the screen from it.
	 */
	private void refresh() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL+"transaction/school_invoice_items?school_id="+pref.getSchoolId());
		new ParseController(getActivity(),ParseController.HttpMethod.GET, map, false,"",new ParseController.AsyncTaskCompleteListener() {
			
			@Override
			public void onSuccess(String result) {
				if (isAdded()) {
					pref.setBillableItemsCache(result);
					try {
						JSONArray jArray=new JSONArray(result);
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jsonobj = jArray.getJSONObject(i);
							// The item named "Advance Payment", matched ignoring case, has its
							// identifier stored in the shared Constant.ADVANCE_PAYMENT_ID; the
							// last match wins if there are several.
							if (jsonobj.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment"))
								Constant.ADVANCE_PAYMENT_ID=Integer.valueOf(jsonobj.getString("School_Invoice_Item_Identifier"));
						}
						// Runs only when the whole response parses; a JSONException skips the
						// rebuild, although the cache was already overwritten above.
						getData();
					} catch (JSONException e) {
						Log.getStackTraceString(e);
					}
				}
			}
			@Override
			public void onFailed(String result) {
			}
		});
	}
}
