/*
 * Shows the bills held in the shared static list listOfUnPaidBills as checkable rows, lets the
 * user tick some or all of them, and after a confirmation sends the ticked ones to the server for
 * deletion. The "from" argument picks the mode: "Expense Report" lists expense entries and deletes
 * them by Id through a DELETE to transaction/expense_bill; any other value lists student bills and
 * POSTs their ledger identifiers to transaction/delete_unpaid_bill. Selection lives in each map's
 * "ischecked" string, so the row checkboxes, select-all and the delete button all read and write
 * the same maps, and setData redraws every row from that state. The list, with an "ischecked"
 * value in every map, must be filled before the view is created.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.BillDetailsFragment;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteUnPaidBills extends BaseFragment {

	private CheckBox chkSelectAll;
	private Button btnDelete;
	private LinearLayout linearLayout;
	private UserPreference pref;
	private TextView tvHeader1, tvHeader2, tvHeader3, tvHeader4;
	/**
	 * Filled from outside this class; each map's "ischecked" key holds "true" or "false" and is
	 * the only record of whether that row is selected.
	 */
	public static ArrayList<HashMap<String, String>> listOfUnPaidBills;
	/**
	 * Holds the very map objects from listOfUnPaidBills that were ticked when Delete was pressed;
	 * setData empties it on every redraw.
	 */
	private ArrayList<HashMap<String, String>> listOfDeleteBills = new ArrayList<HashMap<String, String>>();
	/**
	 * Equal to "Expense Report" (ignoring case) switches both the rows and the delete request to
	 * expense mode; it stays "" when there are no arguments.
	 */
	String fromScreen = "";
	/**
	 * Flipped before every sort, so repeated taps on the first header alternate the direction; the
	 * first tap sorts with true.
	 */
	private boolean asc_desc = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.deleteunpaidbills, container, false);

		pref = new UserPreference(getActivity());

		Bundle bundle = getArguments();
		// Any arguments bundle selects the expense-bill title, whatever its "from" value is.
		if (bundle != null) {
			fromScreen = bundle.getString("from");
			setTitle(getString(R.string.delete_expense_bills));
		} else
			setTitle(getString(R.string.deletebills));

		chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
		btnDelete = (Button) view.findViewById(R.id.btndelete);
		linearLayout = (LinearLayout) view.findViewById(R.id.llayout);
		tvHeader1 = (TextView) view.findViewById(R.id.tvheader1);
		tvHeader2 = (TextView) view.findViewById(R.id.tvheader2);
		tvHeader3 = (TextView) view.findViewById(R.id.tvheader3);
		tvHeader4 = (TextView) view.findViewById(R.id.tvheader4);

		chkSelectAll.setOnClickListener(clickListener);
		btnDelete.setOnClickListener(clickListener);

		tvHeader1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				asc_desc = !asc_desc;
				// Sorts only while the header shows the student label; in expense mode setData
				// changes that label to the expense type, so a tap there only flips asc_desc.
				if (tvHeader1.getText().toString().equalsIgnoreCase(getString(R.string.student))) {
					Collections.sort(listOfUnPaidBills, new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> e1, HashMap<String, String> e2) {
							return Utils.sortString(e1.get("Name"), e2.get("Name"), asc_desc);
						}
					});
					// Redraws so the rows, and the index tags on them, follow the new order of the
					// list.
					setData();
				}
			}
		});

		setData();
		return view;
	}

	/**
	 * Rebuilds every row from listOfUnPaidBills, using expense fields or student-bill fields
	 * according to fromScreen, and restores each checkbox from its map's flag.
	 */
	private void setData() {
		HashMap<String, String> hashMap;
		TextView tvStudent, tvAmount, tvClassroom, tvStatus;

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Runs again after select-all and after sorting, so old rows must be cleared or they would
		// appear twice.
		linearLayout.removeAllViews();
		listOfDeleteBills.clear();
		if (fromScreen.equalsIgnoreCase("Expense Report")) {
			tvHeader1.setText(getString(R.string.exp_type));
			tvHeader2.setText(getString(R.string.amount1));
			tvHeader3.setText(getString(R.string.date));

			for (int i = 0; i < listOfUnPaidBills.size(); i++) {
				hashMap = listOfUnPaidBills.get(i);

				final View view = inflater.inflate(R.layout.rowdeleteunpaidbills, linearLayout, false);
				final CheckBox chkbox = (CheckBox) view.findViewById(R.id.checkbox);
				tvStudent = (TextView) view.findViewById(R.id.tvstudent);
				tvAmount = (TextView) view.findViewById(R.id.tvamount);
				tvClassroom = (TextView) view.findViewById(R.id.tvclassroom);
				tvStatus = (TextView) view.findViewById(R.id.tvstatus);

				tvStudent.setText(hashMap.get("Trasaction_Type"));
				tvAmount.setText(hashMap.get("amount"));
				tvClassroom.setText(hashMap.get("Created_Datetime"));
				tvStatus.setText(hashMap.get("Status"));

				// A freshly inflated checkbox starts unchecked, so only the "true" case needs
				// setting.
				if (hashMap.get("ischecked").equals("true")) {
					chkbox.setChecked(true);
				}
				chkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the row's index in listOfUnPaidBills, set below before any
						// click can happen; the map is changed in place, so set() stores the same
						// object back.
						int tag = (int) (view.getTag());

						HashMap<String, String> hashMap = listOfUnPaidBills.get(tag);
						if (chkbox.isChecked()) {
							hashMap.put("ischecked", "true");
						} else {
							hashMap.put("ischecked", "false");
						}
						listOfUnPaidBills.set(tag, hashMap);
					}
				});

				// The index is valid only for the list order at build time; every sort rebuilds
				// the rows, which keeps tags and list in step.
				view.setTag(i);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int tag = (int) (view.getTag());

						HashMap<String, String> hashMap = listOfUnPaidBills.get(tag);

						FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();

						// Removing any fragment already tagged "dialog" keeps one details dialog
						// at a time; the back stack entry lets Back close it.
						Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);

						// Create and show the dialog.

						DialogFragment newFragment = SchoolExpenseDetailsDialog.newInstance();
						// The expense dialog gets its map and mode through static fields, which
						// must be assigned before show(); request code 8 identifies this screen as
						// the target.
						SchoolExpenseDetailsDialog.hashMap = hashMap;
						SchoolExpenseDetailsDialog.from = "delete";
						newFragment.setTargetFragment(DeleteUnPaidBills.this, 8);
						newFragment.show(ft, "dialog");
					}
				});

				linearLayout.addView(view);
			}

		} else {
			for (int i = 0; i < listOfUnPaidBills.size(); i++) {
				hashMap = listOfUnPaidBills.get(i);

				final View view = inflater.inflate(R.layout.rowdeleteunpaidbills, linearLayout, false);
				final CheckBox chkbox = (CheckBox) view.findViewById(R.id.checkbox);
				tvStudent = (TextView) view.findViewById(R.id.tvstudent);
				tvAmount = (TextView) view.findViewById(R.id.tvamount);
				tvClassroom = (TextView) view.findViewById(R.id.tvclassroom);
				tvStatus = (TextView) view.findViewById(R.id.tvstatus);

				tvStudent.setText(hashMap.get("Name"));
				// The amount is prefixed by the currency symbol and a space, so "$" and "25.00"
				// become "$ 25.00".
				tvAmount.setText(hashMap.get("Currency_Short_Symbol") + " " + hashMap.get("Amount"));
				tvClassroom.setText(hashMap.get("Classroom_Name"));
				tvStatus.setText(hashMap.get("Bill_Status"));

				if (hashMap.get("ischecked").equals("true")) {
					chkbox.setChecked(true);
				}
				chkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int tag = (int) (view.getTag());

						HashMap<String, String> hashMap = listOfUnPaidBills.get(tag);
						if (chkbox.isChecked()) {
							hashMap.put("ischecked", "true");
						} else {
							hashMap.put("ischecked", "false");
						}
						listOfUnPaidBills.set(tag, hashMap);
					}
				});

				view.setTag(i);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int tag = (int) (view.getTag());

						HashMap<String, String> hashMap = listOfUnPaidBills.get(tag);

						// After opening the details dialog, the student id, name and currency
						// symbol are copied into static fields of PayBillViaUIFragment; parseInt
						// throws if Student_Identifier is missing or not numeric.
						showBillDetails(hashMap);

						int studentId = Integer.parseInt(hashMap.get("Student_Identifier"));
						String studentName = hashMap.get("Name");
						PayBillViaUIFragment.studentId = studentId;
						PayBillViaUIFragment.studentName = studentName;
						PayBillViaUIFragment.strSymbol = hashMap.get("Currency_Short_Symbol");
					}
				});

				linearLayout.addView(view);
			}

		}
	}

	/**
	 * Does nothing when nothing is selected; otherwise builds the request body for the current
	 * mode, and any exception while building it is printed and no request is sent.
	 */
	private void deleteBills() {
		if (listOfDeleteBills.size() > 0) {
			try {

				JSONObject jsonDetails = new JSONObject();
				if (fromScreen.equalsIgnoreCase("Expense Report")) {
					JSONArray jsonArrayGL_id = new JSONArray();

					for (int i = 0; i < listOfDeleteBills.size(); i++) {
						// Ids go into the array as strings at positions 0, 1, 2… in the order they
						// were selected.
						jsonArrayGL_id.put(i, listOfDeleteBills.get(i).get("Id"));
					}
					jsonDetails.put("GL_Identifier_List", jsonArrayGL_id);

					HashMap<String, String> parmas = new HashMap<String, String>();
					parmas.put("body", jsonDetails.toString());
					parmas.put("url", Constant.URL + "transaction/expense_bill");
					// On success the message, or the raw response, is shown and the screen is
					// popped even when the reply has no "message" key; only an unparsable reply
					// keeps the screen open.
					new ParseController(getActivity(), ParseController.HttpMethod.DELETE, parmas, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String response) {
							try {
								JSONObject jobject = new JSONObject(response);
								if (jobject.has("message")) {
									Utils.showAlert(getActivity(), "Success", jobject.getString("message"));
								} else {
									Utils.showAlert(getActivity(), "Note", response);
								}
								getActivity().getSupportFragmentManager().popBackStack();
							} catch (Exception e) {
								Utils.showAlert(getActivity(), "Note", response);

							}

						}

						@Override
						public void onFailed(String error) {
							try {
								JSONObject jobject = new JSONObject(error);
								if (jobject.has("message")) {
									Utils.showAlert(getActivity(), "Error", jobject.getString("message"));
								} else {
									Utils.showAlert(getActivity(), "Error", error);
								}
							} catch (Exception e) {
								Utils.showAlert(getActivity(), "Error", error);
							}

						}
					});

				} else {
					JSONArray jArray = new JSONArray();
					for (int i = 0; i < listOfDeleteBills.size(); i++) {
						HashMap<String, String> hashMap = listOfDeleteBills.get(i);
						JSONObject json = new JSONObject();
						// Student_Identifier is always sent as 0; Integer.valueOf throws on a
						// non-numeric ledger id, and the outer catch then stops the whole request.
						json.put("Student_Identifier", 0);
						json.put("General_Ledger_Identifier", Integer.valueOf(hashMap.get("General_Ledger_Identifier")));
						jArray.put(json);
					}

					jsonDetails.put("Items", jArray);
					// The activity log entry is built from the current user id with fixed module
					// and action labels.
					jsonDetails.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Delete UnPaid Bills"));

					// jArray has one item per selected bill, so it is never empty here because the
					// size check above passed.
					if (jArray.length() > 0) {
						HashMap<String, String> parmas = new HashMap<String, String>();
						parmas.put("body", jsonDetails.toString());
						parmas.put("url", Constant.URL + "transaction/delete_unpaid_bill");
						new ParseController(getActivity(), ParseController.HttpMethod.POST, parmas, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
							@Override
							public void onSuccess(String response) {
								try {
									JSONObject jobject = new JSONObject(response);
									// In this mode the screen is popped only when the reply
									// carries a "message"; other replies leave the list open.
									if (jobject.has("message")) {
										Utils.showAlert(getActivity(), "Success", jobject.getString("message"));
										getActivity().getSupportFragmentManager().popBackStack();
									} else {
										Utils.showAlert(getActivity(), "Note", response);
									}
								} catch (Exception e) {
									Utils.showAlert(getActivity(), "Note", response);
								}
							}

							@Override
							public void onFailed(String error) {
								// Failure text is handed to displayErrorAlert instead of being
								// parsed here.
								displayErrorAlert(error);
							}
						});
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Handles the select-all checkbox and the delete button
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Only the select-all checkbox and the delete button use this listener, so these two
			// cases cover every click it receives.
			switch (v.getId()) {
				case R.id.chkselectall: {
					// Every map takes the checkbox's new state, e.g. checking it turns all flags
					// to "true", then setData redraws the rows to match.
					for (int i = 0; i < listOfUnPaidBills.size(); i++) {
						HashMap<String, String> hashMap = listOfUnPaidBills.get(i);
						if (chkSelectAll.isChecked()) {
							hashMap.put("ischecked", "true");
							listOfUnPaidBills.set(i, hashMap);
						} else {
							hashMap.put("ischecked", "false");
							listOfUnPaidBills.set(i, hashMap);
						}
					}

					setData();
				}

				break;

				case R.id.btndelete: {
					// The selection is collected again on each press from the current flags, so
					// rows unticked since an earlier press are left out.
					listOfDeleteBills.clear();
					for (int i = 0; i < listOfUnPaidBills.size(); i++) {
						HashMap<String, String> hashMap = listOfUnPaidBills.get(i);
						if (hashMap.get("ischecked").equals("true")) {
							listOfDeleteBills.add(hashMap);
						}
					}

					// "No" just closes the dialog; "Yes" calls deleteBills, which reads
					// listOfDeleteBills as collected just above.
					if (listOfDeleteBills.size() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.delete_bill);
						builder.setMessage(getString(R.string.pushmessage_deletebill));
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogPlusPlus, int i) {

							}
						});

						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogPlusPlus, int i) {
								deleteBills();
							}
						});
						builder.show();
					} else {
						Utils.showToast(getActivity(), getString(R.string.select_deletebill));
					}

				}

				break;
			}

		}
	};

	/**
	 * Opens the bill details dialog for one student bill, replacing any dialog already tagged
	 * "bill details"; the map goes in as a Serializable argument with type "delete bills", and
	 * request code 105 makes this screen the target.
	 */
	private void showBillDetails(HashMap<String, String> hashMap) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("bill details");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.

		BillDetailsFragment newFragment = BillDetailsFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", hashMap);
		bundle.putString("type", "delete bills");
		newFragment.setArguments(bundle);
		newFragment.setTargetFragment(DeleteUnPaidBills.this, 105);
		newFragment.show(ft, "bill details");
	}
}
