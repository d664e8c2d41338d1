/*
 * Lets a user edit an existing student bill. It reads the bill summary from the fragment arguments
 * and loads currencies and invoice items from cached preference JSON. School terms come from
 * SchoolTerm.listOfSchoolTerm and revenue accounts from the server; the bill's line items are then
 * fetched and drawn as one editable row each. Row edits are written back into listofItems, while
 * rows added with the add button live in listOfExtraItems, and both lists feed the running total
 * and the update request. On update, any removed rows are first sent in a DELETE request, and only
 * its success leads on to the PUT that saves the bill. Android runs onCreateView, and so initUI,
 * before onActivityCreated, so the views exist before the loading calls fill them.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBillFragment extends BaseFragment {
	/**
	 * Currency labels from a string resource; only the first entry is used, as the toast shown
	 * when the chosen currency is not in listCurrency.
	 */
	private String[] strCurrency;
	private TextView tvStudentName, tvClassroom, tvTotalAmount;
	private EditText etDueDate, etCreatedDate, etComment;
	private AutoCompleteTextView spCurrency, spSchoolTerm, spRevenueAccount, spBillType;
	private LinearLayout layoutforItems, layoutExtra;
	private CheckBox chkSendNotification, chkVisible;
	private UserPreference pref;
	/**
	 * True only after the user confirmed the notification dialog with Yes; sent as
	 * Send_Notification 1 or 0, independent of what the checkbox shows.
	 */
	private boolean isCheck = false;
	/**
	 * Bill summary passed in the arguments under "map"; it supplies the ledger, student, term,
	 * account and currency identifiers and the stored dates and texts that the form starts from.
	 */
	private HashMap<String, String> hashMap;
	/**
	 * Parsed currency records, kept in the same order as the symbols in listCurrency so that an
	 * index found in one list reads the matching record in the other.
	 */
	private List<HashMap<String, String>> listofCurrency = new ArrayList<>();
	/**
	 * Parsed invoice item records; a row's "pos" value is an index into this list and into
	 * listofInvoiceItem, which holds the item names in the same order.
	 */
	private List<HashMap<String, String>> listofInvoice = new ArrayList<>();
	/**
	 * listofItems holds the bill's existing line items as string maps, listOfExtraItems holds rows
	 * added on this screen, and listOfDeleteItems holds existing rows removed by the user. The
	 * term and revenue account record lists are index-aligned with listTerm and
	 * listRevenueAccount.
	 */
	private ArrayList<HashMap<String, String>> listofItems = new ArrayList<>(), listOfExtraItems = new ArrayList<>(), listOfDeleteItems = new ArrayList<>(), listOfSchoolTerm = new ArrayList<>(), listOfRevenueAccount = new ArrayList<>();
	/**
	 * Display lists used by the dropdowns; validation checks the typed text with contains()
	 * against these lists.
	 */
	private List<String> listofInvoiceItem, listCurrency = new ArrayList<>(), listTerm = new ArrayList<>(), listRevenueAccount = new ArrayList<>(), listBillType = new ArrayList<>();
	/**
	 * Last total computed by changeTotalAmount; it is sent as Amount without being recomputed at
	 * submit time.
	 */
	private double totalAmount = 0.0;
	/**
	 * studentId stays 0 until a Student_Identifier is parsed, and 0 blocks submission.
	 * generalLearderId is the bill's ledger id, used in every request URL and line item body.
	 */
	private int studentId = 0, generalLearderId = 0;
	private String type;
	/**
	 * While true, item selections in existing rows are ignored. setData sets it back to false two
	 * seconds after each redraw, and deleting a row sets it to true before redrawing.
	 */
	private boolean isFirstTime = true;

	/**
	 * The bundle is expected to hold the bill map under "map" as a Serializable HashMap, and a
	 * "type" string.
	 */
	public static EditBillFragment newInstance(Bundle b) {
		EditBillFragment editbill = new EditBillFragment();
		editbill.setArguments(b);
		return editbill;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The calls run in order: cached currencies and invoice items first, which also starts the
		// line item request, then terms, then the revenue account request.
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());
		getCurrencyAndInvoiceItems();
		setTerm();
		getSubAccountID();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All views are found and wired in initUI before the view is returned, so the loaders
		// started from onActivityCreated can use them.
		View v = inflater.inflate(R.layout.modifypayment, container, false);
		pref = new UserPreference(getActivity());
		initUI(v);
		setTitle(getString(R.string.editbill));
		return v;
	}

	private void initUI(View v) {
		Bundle b = getArguments();
		hashMap = (HashMap<String, String>) b.getSerializable("map");
		type = b.getString("type");
		// Without a bill map the fragment pops itself off the back stack.
		if (hashMap == null) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		// Must be numeric; Integer.parseInt throws NumberFormatException for any other text.
		generalLearderId = Integer.parseInt(hashMap.get("General_Ledger_Identifier"));


		etDueDate = (EditText) v.findViewById(R.id.etduedate);
		etCreatedDate = (EditText) v.findViewById(R.id.edtdate);
		etComment = (EditText) v.findViewById(R.id.etcomment);
		// Both dates are shown in the app's date format; the due date validation later compares
		// the field against this same conversion of the stored Due_Date.
		etDueDate.setText(Utils.getDateForAPP(getText(hashMap.get("Due_Date"))));
		etCreatedDate.setText(Utils.getDateForAPP(getText(hashMap.get("Created_Datetime"))));
		etComment.setText(hashMap.get("Transaction_Description"));
		tvStudentName = (TextView) v.findViewById(R.id.tvname);
		tvClassroom = (TextView) v.findViewById(R.id.tvclassroom);
		chkVisible = (CheckBox) v.findViewById(R.id.chkvisible);
		tvStudentName.setText(hashMap.get("Name"));

		tvClassroom.setVisibility(View.INVISIBLE);
		strCurrency = getResources().getStringArray(R.array.currency);
		// Arrays.asList gives a fixed-size list backed by the resource array; it is only read, for
		// the dropdown and for validation.
		listBillType = Arrays.asList(getResources().getStringArray(R.array.bill_type));

		//Setup spinners
		spCurrency = (AutoCompleteTextView) v.findViewById(R.id.spcurrency);
		spRevenueAccount = (AutoCompleteTextView) v.findViewById(R.id.sprevenueaccounttype);
		spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
		spBillType = (AutoCompleteTextView) v.findViewById(R.id.spbilltype);


		spBillType.setAdapter(spinnerAdap2(listBillType));


		//setup spinner icons and dropdowns
		ImageView imgCurrency = (ImageView) v.findViewById(R.id.imgcurrency);
		ImageView imgRevenueAccount = (ImageView) v.findViewById(R.id.imgrevenueaccount);
		ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);
		ImageView imgBillType = (ImageView) v.findViewById(R.id.imgbilltype);

		// listCurrency, listRevenueAccount and listTerm are still empty here. They are later
		// filled in place with clear and add, so these same list objects are the ones passed now.
		setDropdownFilter(spCurrency, imgCurrency, listCurrency);
		setDropdownFilter(spRevenueAccount, imgRevenueAccount, listRevenueAccount);
		setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
		setDropdownFilter(spBillType, imgBillType, listBillType);

		// Only a Status of "Inactive", in any letter case, starts the visibility box unchecked; on
		// submit the box maps back to Active or Inactive.
		if (getText(hashMap.get("Status")).equalsIgnoreCase("Inactive")) {
			chkVisible.setChecked(false);
		} else {
			chkVisible.setChecked(true);
		}
		// The stored category is shown as is; on submit it is sent back only if the text matches
		// an entry of listBillType.
		spBillType.setText(getText(hashMap.get("Transaction_Category")));


		chkSendNotification = (CheckBox) v.findViewById(R.id.chksendnotification);
		// A click has already toggled the box when this runs, so each branch sets the checked
		// state itself. Without permission the box is forced off; a confirmed box is switched off
		// by a click; otherwise the box stays checked only if the user answers Yes.
		chkSendNotification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pref.getPERMISSION_SENDEDITBILLNOTIFICATION()) {
					if (isCheck) {
						chkSendNotification.setChecked(false);
						isCheck = false;
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.notification));
						builder.setMessage(getString(R.string.pushmessage_bills));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chkSendNotification.setChecked(true);
								isCheck = true;
							}
						});
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chkSendNotification.setChecked(false);
								isCheck = false;
							}
						});
						// Dismissing the dialog unchecks the box; isCheck needs no reset because
						// this branch is only reached while it is false.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								chkSendNotification.setChecked(false);
							}
						});
						builder.show();
					}
				}else{
					chkSendNotification.setChecked(false);
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					isCheck=false;
				}
			}
		});

		layoutforItems = (LinearLayout) v.findViewById(R.id.layoutforitems);
		layoutExtra = (LinearLayout) v.findViewById(R.id.layoutextra);
		// Fills the currency dropdown from the resource array until setSpCurrency replaces it with
		// the cached currencies.
		setDefaultSpinnerCurrency();

		// Both date icons share one listener, which picks the target field by the clicked view's
		// id.
		v.findViewById(R.id.imgduedate).setOnClickListener(mShowDatePickerDueDate);
		v.findViewById(R.id.imgdate).setOnClickListener(mShowDatePickerDueDate);
		v.findViewById(R.id.btnupdate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure shows its toast and stops: term,
				// student, currency, due date present, valid and not passed, created date present
				// and valid, comment, at least one existing row, revenue account.
				if(pref.getPERMISSION_UPDATEBILLDETAILS()) {
					String strDueDate = etDueDate.getText().toString().trim();
					String strCreatedDate = etCreatedDate.getText().toString().trim();
					String strStudentId = hashMap.get("Student_Identifier");
					String strcomment = etComment.getText().toString().trim();
					// A missing or empty Student_Identifier leaves studentId at its previous
					// value, which is 0 on the first press.
					if (strStudentId != null && strStudentId.length() > 0) {
						studentId = Integer.parseInt(strStudentId);
					}
					String strTerm = spSchoolTerm.getText().toString();
					String strRevenueAccount = spRevenueAccount.getText().toString();

					if (!listTerm.contains(strTerm)) {
						Utils.showToast(getActivity(), getString(R.string.select_school_term));
						spSchoolTerm.requestFocus();
					} else if (studentId == 0) {
						Utils.showToast(getActivity(), getString(R.string.selectstudent));
					} else if (!listCurrency.contains(spCurrency.getText().toString())) {
						Utils.showToast(getActivity(), strCurrency[0]);
					} else if (strDueDate.length() == 0) {
						Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.billduedate));
					} else if (!Utils.chkUIDateIsValid(strDueDate)) {
						Utils.showToast(getActivity(), getString(R.string.datevaliderror));
					} else if (Utils.chkDatePassed(strDueDate) && !strDueDate.equalsIgnoreCase(Utils.getDateForAPP(getText(hashMap.get("Due_Date"))))) {
						Utils.showToast(getActivity(), getString(R.string.date_passed));
					} else if (strCreatedDate.length() == 0) {
						Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.created_date));
					} else if (!Utils.chkUIDateIsValid(strCreatedDate)) {
						Utils.showToast(getActivity(), getString(R.string.datevaliderror));
					} else if (strcomment.length() == 0) {
						Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
					} else if (listofItems.size() == 0) {
						Utils.showToast(getActivity(), getString(R.string.add_one_bill));
					} else if (!listRevenueAccount.contains(strRevenueAccount)) {
						Utils.showToast(getActivity(), getString(R.string.select_revenue_account));
					} else {
						// Removed rows must be deleted on the server before the update, so
						// onClickSubmit is then called from the DELETE success callback instead of
						// directly.
						if (listOfDeleteItems.size() > 0) {
							deleteBillItems();
						} else {
							onClickSubmit();
						}
					}
				}else{
					Utils.showAlert(getActivity(), "Permission", getString(R.string.permissionmsg));
				}
			}
		});
		v.findViewById(R.id.btnadditem).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Argument 1 appends a blank extra row before redrawing the extra rows.
				setExtraData(1);
			}
		});
		tvTotalAmount = (TextView) v.findViewById(R.id.tvtotalamount);
	}

	/**
	 * Requests the bill's line items for generalLearderId; a successful response is parsed by
	 * chkResponse and a failure is shown as a toast.
	 */
	private void callWebService() {
		Map<String, Object> retval = new HashMap<String, Object>();
		retval.put("url", Constant.URL + "transaction/general_ledger_line_items?GL_id=" + generalLearderId);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, retval, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onFailed(String response) {
				Utils.showToast(getActivity(), response);
			}

			@Override
			public void onSuccess(String response) {
				chkResponse(response);
			}
		});
	}

	/**
	 * Each array element must hold every key read below, because JSONObject.getString throws on a
	 * missing key. That aborts parsing, but setData still runs from the finally block.
	 */
	private void chkResponse(String response) {
		List<HashMap<String, String>> mainList = new ArrayList<>();
		try {
			JSONArray jmain = new JSONArray(response);
			for (int i = 0; i < jmain.length(); i++) {
				JSONObject jsonObject = jmain.getJSONObject(i);
				HashMap<String, String> hashMap = new HashMap<>();
				hashMap.put("GL_Item_Identifier", jsonObject.getString("GL_Item_Identifier"));
				hashMap.put("GL_Item_Name", jsonObject.getString("GL_Item_Name"));
				hashMap.put("GL_Item_Amount", jsonObject.getString("GL_Item_Amount"));
				hashMap.put("Discount", jsonObject.getString("Discount"));
				hashMap.put("GL_Item_Description", jsonObject.getString("GL_Item_Description"));
				hashMap.put("School_Revenue_Type_Identifier", jsonObject.getString("School_Revenue_Type_Identifier"));
				hashMap.put("School_Expense_Type_Identifier", jsonObject.getString("School_Expense_Type_Identifier"));
				hashMap.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
				mainList.add(hashMap);
			}
			// Rows are built only when both the invoice list and the response are non-empty;
			// otherwise listofItems keeps its current content and a toast is shown.
			if (listofInvoice.size() != 0 && mainList.size() != 0) {
				// Cleared so that a repeated response replaces the rows instead of adding to them.
				listofItems.clear();
				for (int i = 0; i < mainList.size(); i++) {
					HashMap<String, String> clone = new HashMap<>();
					HashMap<String, String> maps = mainList.get(i);
					// pos defaults to "0" and name stays unset when no invoice item has the same
					// School_Invoice_Item_Identifier. For example, with invoice items A (id 5) and
					// B (id 7), a line item with id 7 gets pos "1" and name "B".
					clone.put("pos", "0");

					for (int j = 0; j < listofInvoice.size(); j++) {
						HashMap<String, String> map = listofInvoice.get(j);
						if (map.get("School_Invoice_Item_Identifier").equals(maps.get("School_Invoice_Item_Identifier"))) {
							clone.put("name", map.get("School_Invoice_Item_Name"));
							clone.put("pos", "" + j);
							break;
						}
					}
					clone.put("amount", maps.get("GL_Item_Amount"));
					// original_amount starts equal to the server amount; the discount logic in
					// setData subtracts from it once a row has been saved through the dialog.
					clone.put("original_amount", maps.get("GL_Item_Amount"));
					clone.put("details", maps.get("GL_Item_Description"));
					clone.put("Discount", maps.get("Discount"));
					clone.put("GL_Item_Identifier", maps.get("GL_Item_Identifier"));
					clone.put("School_Revenue_Type_Identifier", maps.get("School_Revenue_Type_Identifier"));
					clone.put("School_Expense_Type_Identifier", maps.get("School_Expense_Type_Identifier"));
					clone.put("School_Invoice_Item_Identifier", maps.get("School_Invoice_Item_Identifier"));
					listofItems.add(clone);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.no_invoiceitem));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after a parse failure, so the rows area is always redrawn from whatever
			// listofItems holds.
			setData();
		}
	}

	private OnClickListener mShowDatePickerDueDate = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each click creates a new picker, which writes the chosen date into the field set
			// below.
			DatePickerFragment newFragment = new DatePickerFragment();
			switch (v.getId()) {
				case R.id.imgdate:
					newFragment.setEditTextToDisplay(etCreatedDate);
					break;
				case R.id.imgduedate:
					newFragment.setEditTextToDisplay(etDueDate);
					break;
			}
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	private void onClickSubmit() {
		// Reached from the update button and from the delete callback; it repeats part of the
		// button's checks before building the request.
		String strDueDate = etDueDate.getText().toString().trim();
		String strCreatedDate = etCreatedDate.getText().toString().trim();
		String strStudentId = hashMap.get("Student_Identifier");

		if (strStudentId != null && strStudentId.length() > 0) {
			studentId = Integer.parseInt(strStudentId);

		}

		if (studentId == 0) {
			Utils.showToast(getActivity(), getString(R.string.selectstudent));
		} else if (!listCurrency.contains(spCurrency.getText().toString())) {
			Utils.showToast(getActivity(), strCurrency[0]);
		} else if (strDueDate.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.billduedate));
		} else if (!Utils.chkUIDateIsValid(strDueDate)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
		} else if (Utils.chkDatePassed(strDueDate) && !strDueDate.equalsIgnoreCase(Utils.getDateForAPP(getText(hashMap.get("Due_Date"))))) {
			Utils.showToast(getActivity(), getString(R.string.date_passed));
		} else if (listofItems.size() == 0) {
			Utils.showToast(getActivity(), getString(R.string.add_one_bill));
		} else {
			{
				try {
					// The symbol's index in listCurrency is used in listofCurrency, which relies
					// on both lists having been built in the same order. A text missing from the
					// list gives index -1, which throws and lands in the outer catch.
					String strCurrency = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier");

					// The revenue account and term ids are looked up the same way, by the
					// displayed name's index in the parallel name list.
					String str_Gl_Account_Id = listOfRevenueAccount.get(listRevenueAccount.indexOf(spRevenueAccount.getText().toString())).get("GL_Account_Type_Identifier");

					int termId = listTerm.indexOf(spSchoolTerm.getText().toString());
					String strTermId = listOfSchoolTerm.get(termId).get("School_Term_Identifier");
					JSONObject retval = new JSONObject();
					retval.put("Currency_Identifier", Integer.parseInt(strCurrency));
					retval.put("Trasaction_Type", "Student Bill");
					retval.put("Transaction_Description", etComment.getText().toString());
					// The total shown on screen, as last recalculated by changeTotalAmount during
					// row edits.
					retval.put("Amount", totalAmount);
					retval.put("Student_Identifier", studentId);
					retval.put("GL_Account_Type_Identifier", Integer.valueOf(str_Gl_Account_Id));
					// The term id is sent as the string read from the term record, unlike the
					// numeric ids around it.
					retval.put("School_Term_Identifier", strTermId);
					String PayerPayee = hashMap.get("Payer_Payee");
					if (PayerPayee != null && PayerPayee.trim().length() > 0) {
						retval.put("Payer_Payee", PayerPayee);
					}
					String Bill_Status = hashMap.get("Bill_Status");
					if (Bill_Status != null && Bill_Status.trim().length() > 0) {
						retval.put("Bill_Status", Bill_Status);
					} else {
						// An absent or blank Bill_Status is sent as the literal text "null".
						retval.put("Bill_Status", "null");
					}

					if (isCheck) {
						retval.put("Send_Notification", 1);
					} else {
						retval.put("Send_Notification", 0);
					}
					if (chkVisible.isChecked()) {
						retval.put("Status", "Active");
					} else {
						retval.put("Status", "Inactive");
					}

					// Transaction_Category is left out of the body when the typed text is not one
					// of the resource bill types.
					if (listBillType.contains(spBillType.getText().toString())) {
						retval.put("Transaction_Category", spBillType.getText().toString());
					}
					retval.put("Updated_By", pref.getName());
					retval.put("Due_Date", Utils.getFormatDateAPI(strDueDate));

					// Chooses Created_Datetime: the entered created date if it falls within the
					// selected term, with both ends included. If today is still before the term
					// begins, the term's begin date is used; otherwise the entered date is used.
					// Any parse failure here is caught and the key is left out.
					try {
						// The pattern must match the app's date format, since the term dates,
						// today and the created date are all parsed with it.
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						Date current = sdf.parse(Utils.getCurrentDateUI());
						int index = listTerm.indexOf(spSchoolTerm.getText().toString());
						String start = listOfSchoolTerm.get(index).get("Begin_Date");
						String end = listOfSchoolTerm.get(index).get("End_Date");

						// Begin and end are both converted to the app format, but only when the
						// begin date is non-blank.
						if (start.trim().length() > 0) {
							start = Utils.getDateForAPP(start);
							end = Utils.getDateForAPP(end);
						}

						Date startDate = sdf.parse(start);
						Date endDate = sdf.parse(end);
						Date selectedDate = sdf.parse(etCreatedDate.getText().toString());
						if ((selectedDate.after(startDate) || selectedDate.equals(startDate)) && (selectedDate.before(endDate) || selectedDate.equals(endDate))) {
							//if created date is within term chosen
							retval.put("Created_Datetime", Utils.sendDateToApi(etCreatedDate.getText().toString()));
						} else if (current.before(startDate)) {
							//future term: use the term's begin date
							retval.put("Created_Datetime", Utils.sendDateToApi(start));
						} else {
							retval.put("Created_Datetime", Utils.sendDateToApi(strCreatedDate));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// One object per existing row; each includes its GL_Item_Identifier so the
					// server updates that line instead of adding one.
					JSONArray details = new JSONArray();
					for (int i = 0; i < listofItems.size(); i++) {
						HashMap<String, String> maps = listofItems.get(i);
						// An empty amount on any row stops the whole submit with a toast and sends
						// nothing.
						if (maps.get("amount").trim().length() == 0) {
							Utils.showToast(getActivity(), getString(R.string.enter_amountall));
							return;
						} else {
							// The item name sent comes from the invoice list at the row's pos, not
							// from the row's own name key.
							String item = listofInvoice.get(Integer.parseInt(maps.get("pos"))).get("School_Invoice_Item_Name");
							int Item_identifer = Integer.parseInt(maps.get("GL_Item_Identifier"));
							String amount = maps.get("amount");
							// Discount and credit rows are always sent as negative amounts: "25"
							// becomes "-25", while "-25" is left unchanged.
							if ("discount".equalsIgnoreCase(maps.get("name")) || "credit".equalsIgnoreCase(maps.get("name"))) {
								if (!amount.contains("-")) {
									amount = "-" + amount;
								}
							}

							JSONObject request = new JSONObject();
							request.put("GL_Item_Identifier", Item_identifer);
							request.put("General_Ledger_Identifier", generalLearderId);
							request.put("GL_Item_Name", item);
							// Text that is not a number throws here, and the outer catch shows the
							// enter-all-amounts toast.
							request.put("GL_Item_Amount", Double.parseDouble(amount));
							request.put("Discount", Double.valueOf(convertNullToZerp(maps.get("Discount"))));
							request.put("GL_Item_Description", maps.get("details"));
							request.put("Currency_Identifier", Integer.parseInt(strCurrency));
							request.put("School_Invoice_Item_Identifier", getIntValue(maps.get("School_Invoice_Item_Identifier")));
							request.put("School_Expense_Type_Identifier", getIntValue(maps.get("School_Expense_Type_Identifier")));
							request.put("School_Revenue_Type_Identifier", getIntValue(maps.get("School_Revenue_Type_Identifier")));
							if (PayerPayee != null && PayerPayee.trim().length() > 0) {
								request.put("Payer_Payee", PayerPayee);
							}
							details.put(request);
						}
					}


					// Extra rows carry no GL_Item_Identifier and are sent separately under
					// Extra_Bill_Items; their item name and identifier come from the invoice
					// record at their pos.
					if (listOfExtraItems.size() > 0) {
						JSONArray extraDetails = new JSONArray();
						for (int i = 0; i < listOfExtraItems.size(); i++) {
							HashMap<String, String> maps = listOfExtraItems.get(i);
							if (maps.get("amount").trim().length() == 0) {
								Utils.showToast(getActivity(), getString(R.string.enter_amountall));
								return;
							}
							String item = listofInvoice.get(Integer.parseInt(maps.get("pos"))).get("School_Invoice_Item_Name");
							String School_Invoice_Item_Identifier = listofInvoice.get(Integer.parseInt(maps.get("pos"))).get("School_Invoice_Item_Identifier");
							String amount = maps.get("amount");
							if (maps.get("name").equalsIgnoreCase("discount") || maps.get("name").equalsIgnoreCase("credit")) {
								if (!amount.contains("-")) {
									amount = "-" + amount;
								}
							}
							JSONObject request = new JSONObject();
							request.put("General_Ledger_Identifier", generalLearderId);
							request.put("GL_Item_Name", item);

							request.put("GL_Item_Amount", Double.parseDouble(amount));
							request.put("Discount", Double.valueOf(convertNullToZerp(maps.get("Discount"))));
							request.put("GL_Item_Description", maps.get("details"));
							request.put("Currency_Identifier", Integer.parseInt(strCurrency));
							request.put("School_Invoice_Item_Identifier", getIntValue(School_Invoice_Item_Identifier));
							extraDetails.put(request);
						}
						retval.put("Extra_Bill_Items", extraDetails);
					}

					// Existing rows are always sent, even when an extra row has ended the method
					// early with its empty-amount toast.
					retval.put("Bill_Items", details);
					// this is for logging the user activity

					retval.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Update Student Bill"));

					Log.e("json", retval.toString());
					Map<String, Object> _retval = new HashMap<String, Object>();
					// PUT to the ledger's transaction URL with the assembled body as text.
					_retval.put("url", Constant.URL + "transaction/" + generalLearderId);
					_retval.put("body", retval.toString());
					new ParseController(getActivity(), ParseController.HttpMethod.PUT, _retval, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
							try {
								JSONObject json1 = new JSONObject(result);
								// Success is recognised only by a "message" key; the alert is then
								// shown and the screen closes. A response that is not a JSON
								// object is shown raw in a Note alert.
								if (json1.has("message")) {
									Utils.showAlert(getActivity(), "Success", json1.getString("message"));
									getActivity().getSupportFragmentManager().popBackStack();
								}
							} catch (Exception e) {
								Utils.showAlert(getActivity(), "Note", result);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);
						}
					});

				} catch (Exception e) {
					// Any failure while building the body, such as a bad number or a missing
					// lookup, ends here with the enter-all-amounts toast.
					e.printStackTrace();
					Utils.showToast(getActivity(), getString(R.string.enter_amountall));
				}
			}
		}
	}

	/**
	 * Builds a body with the ledger id, the creation details from the bill map, the current
	 * updater and time, and the GL_Item_Identifier of each removed row. This is sent as a DELETE
	 * to the line item endpoint; only a successful reply continues to onClickSubmit, and a failure
	 * shows the message without sending the update.
	 */
	private void deleteBillItems() {
		try {
			JSONObject retval = new JSONObject();

			retval.put("General_Ledger_Identifier", generalLearderId);
			retval.put("Created_By", hashMap.get("Created_By"));
			retval.put("Updated_By", pref.getName());
			retval.put("Created_Datetime", hashMap.get("Created_Datetime"));
			retval.put("Updated_Datetime", Utils.getCurrentDate());
			JSONArray items = new JSONArray();
			for (HashMap<String, String> map : listOfDeleteItems) {
				JSONObject json = new JSONObject();
				// Each removed map came from listofItems, so it holds the server identifier of
				// that line.
				json.put("GL_Item_Identifier", Integer.valueOf(map.get("GL_Item_Identifier")));
				items.put(json);
			}
			retval.put("GL_Items", items);

			Map<String, Object> _retval = new HashMap<String, Object>();
			_retval.put("url", Constant.URL + "transaction/bill_line_item");
			_retval.put("body", retval.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.DELETE, _retval, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String result) {
					onClickSubmit();
				}

				@Override
				public void onFailed(String result) {
					displayMessage(result);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getCurrencyAndInvoiceItems() {
		// The data itself comes from the preference caches, but nothing is loaded without a
		// connection. The invoice step also starts the line item request.
		if (!Utils.isNetworkAvailable(getActivity())) {
			internetError();
		} else {
			chkResponseCurrencyList(pref.getCurrencyCache());
			chkResponseGetInvoiceItem(pref.getbillabeItemsCache());
		}
	}

	/**
	 * Clears before parsing so a reload does not duplicate entries; setSpCurrency runs from the
	 * finally block, so an empty or broken cache falls back to the resource currencies.
	 */
	private void chkResponseCurrencyList(String response) {
		try {
			listofCurrency.clear();
			JSONArray mainArray = new JSONArray(response);
			if (mainArray.length() > 0) {
				for (int i = 0; i < mainArray.length(); i++) {
					HashMap<String, String> map = new HashMap<>();
					JSONObject jobj = mainArray.getJSONObject(i);
					map.put("Currency_Identifier", jobj.getString("Currency_Identifier"));
					map.put("Currency_Short_Symbol", jobj.getString("Currency_Short_Symbol"));
					map.put("Currency_Name", jobj.getString("Currency_Name"));
					map.put("Country_Name", jobj.getString("Country_Name"));
					listofCurrency.add(map);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setSpCurrency();
		}
	}

	/**
	 * Clears and refills listofInvoice. The finally block always leads on to the line item
	 * request, even when the cache could not be parsed.
	 */
	private void chkResponseGetInvoiceItem(String response) {

		try {
			listofInvoice.clear();
			JSONArray mainArray = new JSONArray(response);
			if (mainArray.length() > 0) {
				for (int i = 0; i < mainArray.length(); i++) {
					HashMap<String, String> map = new HashMap<>();
					JSONObject jobj = mainArray.getJSONObject(i);
					map.put("School_Invoice_Item_Identifier", jobj.getString("School_Invoice_Item_Identifier"));
					map.put("School_Invoice_Item_Name", jobj.getString("School_Invoice_Item_Name"));
					map.put("School_Invoice_Item_Description", jobj.getString("School_Invoice_Item_Description"));
					map.put("Default_Amount", jobj.getString("Default_Amount"));
					listofInvoice.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setInvoiceSpinner();
		}
	}

	/**
	 * Rebuilds the name list in the same order as listofInvoice so that indexes match, then
	 * fetches the line items, which need these names.
	 */
	private void setInvoiceSpinner() {
		listofInvoiceItem = new ArrayList<>();
		for (HashMap<String, String> map : listofInvoice) {
			listofInvoiceItem.add(map.get("School_Invoice_Item_Name"));
		}
		callWebService();
	}

	/**
	 * Rebuilds every existing row from listofItems. Each listener reads the row's tag when it
	 * fires, not when it is created, so renumbered tags after a redraw point at the right map.
	 */
	private void setData() {
		if (listofItems.size() != 0) {
			layoutforItems.removeAllViews();


			// A response arriving after the fragment is detached leaves the cleared rows area
			// empty and returns here.
			if (getActivity() == null) {
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			synchronized (listofItems) {

				for (int i = 0; i < listofItems.size(); i++) {
					final HashMap<String, String> map = listofItems.get(i);
					final View row = inflater.inflate(R.layout.rowcreateselectivebill, layoutforItems, false);
					final AutoCompleteTextView spinner = (AutoCompleteTextView) row.findViewById(R.id.spitem);
					ImageView imgitem = (ImageView) row.findViewById(R.id.imgitem);
					final EditText etamount = (EditText) row.findViewById(R.id.etamount);
					final EditText etdetails = (EditText) row.findViewById(R.id.etdetails);
					ImageView imgdelete = (ImageView) row.findViewById(R.id.imgdelete);
					ImageView imgmore = (ImageView) row.findViewById(R.id.imgmore);
					TextView tvbilldiscount = (TextView) row.findViewById(R.id.tvbilldiscount);
					// The discount badge is shown only when the row's Discount is above zero.
					if (map.containsKey("Discount")) {
						Double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
						if (discount > 0) {
							tvbilldiscount.setVisibility(View.VISIBLE);
						}
					}
					//						set spinner adapter and its icon
					setDropdownFilter(spinner, imgitem, new ArrayList<>(listofInvoiceItem));
					// pos must be a valid index into listofInvoiceItem; rows without a matching
					// invoice item show the first name.
					spinner.setText(listofInvoiceItem.get(Integer.parseInt(map.get("pos"))));
					// Applies only to rows saved through the dialog, which sets ischecked. For
					// example, an original_amount of 100 with Discount 15 gives an amount of
					// "85.0". Rows fresh from the server have no ischecked key and keep their
					// amount.
					if (map.containsKey("Discount")) {
						if (map.containsKey("ischecked")) {
							if (map.get("ischecked").equalsIgnoreCase("false")) {
								//if not checked then we need change bills amount
								Double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
								Double amount = Double.valueOf(convertNullToZerp((map.get("original_amount")))) - discount;
								map.put("amount", String.valueOf(amount));
								listofItems.set(i, map);
							}
						}
					}
					// The fields are filled before their watchers are attached below, so this
					// initial text does not rewrite the row map.
					etamount.setText(map.get("amount"));
					etdetails.setText(map.get("details"));

					// An opted-out row shows 0 and its amount field is locked.
					if (map.containsKey("ischecked") && map.get("ischecked").equalsIgnoreCase("true")) {
						etamount.setText("0");
						etamount.setEnabled(false);
						etamount.setClickable(false);
						row.findViewById(R.id.relitem).setEnabled(false);
					}
					spinner.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
							//								get item from the selected position
							int Pos = listofInvoiceItem.indexOf(spinner.getText().toString());

							//								ignore selections made while the rows are first loaded
							if (!isFirstTime) {
								// add the same item to list and add selected position to list
								int posee = Integer.parseInt(row.getTag().toString());
								HashMap<String, String> earlierMap = listofInvoice.get(Pos);
								String newAmount = earlierMap.get("Default_Amount");
								HashMap<String, String> item = listofItems.get(posee);

								EditText amounte = (EditText) row.findViewById(R.id.etamount);
								// The invoice item's Default_Amount replaces the row amount only
								// when it is present, non-empty and not the text "null".
								if (newAmount != null && !newAmount.equalsIgnoreCase("null") && newAmount.length() > 0 && amounte != null) {
									item.put("amount", newAmount);
									amounte.setText(newAmount);
								}

								// The row map is replaced, so Discount, original_amount and
								// ischecked are not carried over; the three identifiers come from
								// the selected invoice record.
								HashMap<String, String> updated = new HashMap<String, String>();
								updated.put("pos", String.valueOf(Pos));
								updated.put("name", earlierMap.get("School_Invoice_Item_Name"));
								updated.put("amount", item.get("amount"));
								updated.put("details", item.get("details"));
								updated.put("GL_Item_Identifier", item.get("GL_Item_Identifier"));
								updated.put("School_Revenue_Type_Identifier", earlierMap.get("School_Revenue_Type_Identifier"));
								updated.put("School_Expense_Type_Identifier", earlierMap.get("School_Expense_Type_Identifier"));
								updated.put("School_Invoice_Item_Identifier", earlierMap.get("School_Invoice_Item_Identifier"));

								listofItems.set(posee, updated);

								changeTotalAmount();
							}

						}
					});
					// Each edit rebuilds the row map from the listed keys only, so Discount,
					// original_amount and ischecked are dropped once the amount is typed. The
					// total is then recalculated.
					etamount.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							int pos = Integer.parseInt(String.valueOf(row.getTag()));
							HashMap<String, String> earlierMap = listofItems.get(pos);
							HashMap<String, String> newMap = new HashMap<>();
							newMap.put("pos", earlierMap.get("pos"));
							newMap.put("amount", s.toString());
							newMap.put("details", earlierMap.get("details"));
							newMap.put("name", earlierMap.get("name"));

							newMap.put("GL_Item_Identifier", earlierMap.get("GL_Item_Identifier"));
							newMap.put("School_Revenue_Type_Identifier", earlierMap.get("School_Revenue_Type_Identifier"));
							newMap.put("School_Expense_Type_Identifier", earlierMap.get("School_Expense_Type_Identifier"));
							newMap.put("School_Invoice_Item_Identifier", earlierMap.get("School_Invoice_Item_Identifier"));
							listofItems.set(pos, newMap);

							changeTotalAmount();
						}

					});

					// Same rebuild with the new details text; the total is not affected.
					etdetails.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							int pos = Integer.parseInt(String.valueOf(row.getTag()));
							HashMap<String, String> earlierMap = listofItems.get(pos);
							HashMap<String, String> newMap = new HashMap<>();
							newMap.put("pos", earlierMap.get("pos"));
							newMap.put("amount", earlierMap.get("amount"));
							newMap.put("name", earlierMap.get("name"));
							newMap.put("details", s.toString());

							newMap.put("GL_Item_Identifier", earlierMap.get("GL_Item_Identifier"));
							newMap.put("School_Revenue_Type_Identifier", earlierMap.get("School_Revenue_Type_Identifier"));
							newMap.put("School_Expense_Type_Identifier", earlierMap.get("School_Expense_Type_Identifier"));
							newMap.put("School_Invoice_Item_Identifier", earlierMap.get("School_Invoice_Item_Identifier"));
							listofItems.set(pos, newMap);
						}
					});

					imgdelete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// At least one existing row must remain. The removed map is queued for
							// the server DELETE, and the redraw renumbers the remaining rows'
							// tags.
							if (listofItems.size() > 1) {

								int pos = (Integer) row.getTag();
								HashMap<String, String> map = listofItems.get(pos);
								// removed items are deleted on the server before the update is sent
								listOfDeleteItems.add(map);
								listofItems.remove(pos);
								// Set before the redraw so that item events fired while rows are
								// rebuilt are ignored until the delayed reset.
								isFirstTime = true;
								setData();

							} else {
								Utils.showToast(getActivity(), getString(R.string.cannot_delete_billitems));
							}
						}
					});
					imgmore.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Passes the live map from listofItems, so dialog edits change the
							// list entry directly.
							int pos = (Integer) row.getTag();
							HashMap<String, String> map1 = listofItems.get(pos);
							showDialog(pos, map1);

						}
					});
					// Tags are set after the listeners are created and equal the row's index in
					// listofItems.
					row.setTag(i);
					spinner.setTag(i);
					etamount.setTag("amount" + i);
					layoutforItems.addView(row);
					// The total is recalculated after each row is added; the last pass covers all
					// rows.
					changeTotalAmount();
				}
			}
		} else {
			// With no rows, the area is cleared and the total shown as 0.0 without the US number
			// formatting used elsewhere.
			layoutforItems.removeAllViews();
			totalAmount = 0.0;
			tvTotalAmount.setText(getString(R.string.total_bill) + ": " + totalAmount);
		}
		Handler handler = new Handler();
		// Item selections on existing rows are ignored for two seconds after every redraw.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isFirstTime = false;
			}
		}, 2000);
	}

	/*Dialog when item is clicked in selective billing - for Optingout*/
	private void showDialog(final int tag, final HashMap<String, String> map) {
		// Edits one existing row's gross amount, discount and opt-out. The listeners write
		// straight into the passed map, which is the list entry itself; the rows and total refresh
		// only on save.
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialogrowselectivebill);
		final CheckBox chkOpt = (CheckBox) dialog.findViewById(R.id.chkopt);
		final EditText edtDiscount = (EditText) dialog.findViewById(R.id.edtdiscount);
		final EditText edtOAmount = (EditText) dialog.findViewById(R.id.edtamount);
		final EditText edtDiscountPercent = (EditText) dialog.findViewById(R.id.edtdiscountpercent);
		final TextView tvDiscountedAmount = (TextView) dialog.findViewById(R.id.tvdiscountedamount);

		if (map.containsKey("ischecked")) {
			if (map.get("ischecked").equals("true")) {
				chkOpt.setChecked(true);
			}
		}
		edtDiscount.setText(map.get("Discount"));
		// The row amount is already net of the discount, so the gross is amount plus Discount. For
		// example, amount 85 with Discount 15 gives a gross of 100 and shows a discounted amount
		// of 85.
		Double net = Double.valueOf(convertNullToZerp(map.get("amount"))) + Double.valueOf(convertNullToZerp(map.get("Discount")));
		Double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
		// Filled before the gross amount watcher is attached, so opening the dialog does not write
		// into the map.
		edtOAmount.setText(String.valueOf(net));
		tvDiscountedAmount.setText("Discounted Amount: " + (net - discount));

		if (chkOpt.isChecked()) {
			edtDiscount.setEnabled(false);
			edtDiscountPercent.setEnabled(false);
			edtOAmount.setEnabled(false);
		} else {
			// For a row that is not opted out, the gross and current details are kept so that
			// unchecking opt-out later can restore them.
			map.put("original_amount", String.valueOf(net));
			map.put("original_details", map.get("details"));
		}
		chkOpt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opting out records the current amount in the details note, with the currency
				// symbol if the currency text is valid, and sets the amount to 0.
				if (chkOpt.isChecked()) {
					String amt = map.get("amount");
					String detail;
					if (listCurrency.contains(spCurrency.getText().toString())) {
						detail = "Opt & Excluded from Bill -( " + spCurrency.getText().toString() + " " + amt + " )";
						map.put("details", detail);
					} else {
						detail = "Opt & Excluded from Bill -( " + amt + " )";
						map.put("details", detail);
					}
					map.put("ischecked", "true");
					map.put("amount", "0");
					edtDiscount.setEnabled(false);
					edtDiscountPercent.setEnabled(false);
					edtOAmount.setEnabled(false);
				} else {
					map.put("details", map.get("original_details"));
					map.put("amount", map.get("original_amount"));
					map.put("ischecked", "false");
					edtDiscount.setEnabled(true);
					edtDiscountPercent.setEnabled(true);
					edtOAmount.setEnabled(true);
					edtOAmount.setText(map.get("original_amount"));
				}
			}
		});

		// For example, 10 percent of a gross of 200 writes 20.0 into the discount field and shows
		// 180.0. Writing the discount field also fires its own watcher, which computes the same
		// label.
		edtDiscountPercent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					double percent = Double.valueOf(convertNullToZerp(s.toString())) / 100;
					double amount = Double.valueOf(convertNullToZerp(edtOAmount.getText().toString()));
					double tmpAmt = percent * amount;
					edtDiscount.setText(String.valueOf(tmpAmt));
					tvDiscountedAmount.setText("Discounted Amount: " + (amount - tmpAmt));
				}
			}
		});

		edtDiscount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the label changes here; the discount reaches the map on save.
				double amtCredit = Double.valueOf(convertNullToZerp(s.toString()));
				double amtTuition = Double.valueOf(convertNullToZerp(edtOAmount.getText().toString()));
				tvDiscountedAmount.setText("Discounted Amount: " + (amtTuition - amtCredit));
			}
		});

		edtOAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double amtTuition = Double.valueOf(convertNullToZerp(s.toString()));
				double amtCredit = Double.valueOf(convertNullToZerp(edtDiscount.getText().toString()));
				tvDiscountedAmount.setText("Discounted Amount: " + (amtTuition - amtCredit));
				// A new gross replaces both amounts; on save, setData recomputes the amount as
				// gross minus Discount for a row that is not opted out.
				map.put("original_amount", s.toString());
				map.put("amount", s.toString());
			}
		});

		// Save stores the opt-out flag and discount text, then redraws the rows. For example, a
		// gross of 100 and a discount of 15 give a row amount of "85.0" after the redraw.
		dialog.findViewById(R.id.tvsave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chkOpt.isChecked()) {
					map.put("ischecked", "true");
				} else {
					map.put("ischecked", "false");
				}
				map.put("Discount", edtDiscount.getText().toString());
				listofItems.set(tag, map);
				setData();
				changeTotalAmount();
				Utils.hideSoftKeyboard(getActivity(), v);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sums both row lists. An amount starting with '-' is added as it is, a lone "-" is skipped,
	 * and any other amount is subtracted for rows named discount or credit and added otherwise.
	 * For example, rows "100", "-10" and a Discount row "5" give 100 - 10 - 5 = 85.
	 */
	private void changeTotalAmount() {
		totalAmount = 0.00;
		double amt;
		for (HashMap<String, String> data : listofItems) {
			// The length check skips a lone minus sign, which Double.parseDouble cannot read.
			if (data.get("amount") != null && data.get("amount").length() > 0 && data.get("amount").charAt(0) == '-') {
				if (data.get("amount").trim().length() > 1) {
					amt = Double.parseDouble(data.get("amount"));
					totalAmount += amt;
				}
			} else if (data.get("amount") != null && data.get("amount").length() > 0 && data.get("amount").charAt(0) != '-') {
				if (data.get("amount").trim().length() > 0) {
					amt = Double.parseDouble(data.get("amount"));
					if ("discount".equalsIgnoreCase(data.get("name")) || "credit".equalsIgnoreCase(data.get("name"))) {
						totalAmount -= amt;
					} else {
						totalAmount += amt;
					}
				}
			}
		}

		// Extra rows follow the same rules; their name key is always set, by setExtraData and by
		// item selection.
		for (HashMap<String, String> data : listOfExtraItems) {
			if (data.get("amount") != null && data.get("amount").length() > 0 && data.get("amount").charAt(0) == '-') {
				if (data.get("amount").trim().length() > 1) {
					amt = Double.parseDouble(data.get("amount"));
					totalAmount += amt;
				}
			} else if (data.get("amount") != null && data.get("amount").length() > 0 && data.get("amount").charAt(0) != '-') {
				if (data.get("amount").trim().length() > 0) {
					amt = Double.parseDouble(data.get("amount"));
					if (data.get("name").equalsIgnoreCase("discount") || data.get("name").equalsIgnoreCase("credit")) {
						totalAmount -= amt;
					} else {
						totalAmount += amt;
					}
				}
			}
		}
		// The default US number instance groups thousands and keeps at most three decimals, so
		// 1234.5 shows as "1,234.5".
		String amt1 = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
		tvTotalAmount.setText(getString(R.string.total_bill) + ": " + amt1);
	}

	/**
	 * Builds the symbol list in listofCurrency order and selects the bill's Currency_Short_Symbol;
	 * if no symbol matches, the field text is left unchanged. An empty list restores the resource
	 * currencies.
	 */
	private void setSpCurrency() {
		listCurrency.clear();
		if ((listofCurrency != null) && (listofCurrency.size() != 0)) {

			for (HashMap<String, String> map : listofCurrency) {
				listCurrency.add(map.get("Currency_Short_Symbol"));
			}

			spCurrency.setAdapter(spinnerAdap2(listCurrency));
			String currncy = hashMap.get("Currency_Short_Symbol");
			for (int i = 0; i < listofCurrency.size(); i++) {
				if (currncy.equals(listofCurrency.get(i).get("Currency_Short_Symbol"))) {
					spCurrency.setText(listCurrency.get(i));
					break;
				}
			}

		} else {
			setDefaultSpinnerCurrency();
		}
	}

	private void setTerm() {
		// Copies the shared term list so later changes to it do not alter this screen's indexes.
		listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
		listTerm.clear();
		for (HashMap<String, String> listHash : listOfSchoolTerm) {
			listTerm.add(listHash.get("Term_Name"));
		}

		spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
		String termId = hashMap.get("School_Term_Identifier");
		// Selects the term whose id matches the bill's, ignoring letter case; without a match the
		// field stays empty and validation will ask for a term.
		for (HashMap<String, String> temp : listOfSchoolTerm) {
			if (temp.get("School_Term_Identifier").equalsIgnoreCase(termId)) {
				spSchoolTerm.setText(temp.get("Term_Name"));
				break;
			}
		}
	}

	/**
	 * Requests the school's revenue account types; the lists are cleared first so that only this
	 * response fills them.
	 */
	private void getSubAccountID() {
		listOfRevenueAccount.clear();
		listRevenueAccount.clear();
		Map<String, Object> retval = new HashMap<String, Object>();
		retval.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, retval, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onFailed(String response) {
				Utils.showToast(getActivity(), response);
			}

			@Override
			public void onSuccess(String response) {
				// A response arriving after the fragment is detached is ignored.
				if (isAdded()) {
					listOfRevenueAccount.clear();
					try {
						JSONArray jsonArray = new JSONArray(response);
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> hashMap = new HashMap<>();
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								hashMap.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
								hashMap.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
								hashMap.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
								hashMap.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
								hashMap.put("Default_Revenue_Account_Indicator", jsonObject.getString("Default_Revenue_Account_Indicator"));
								listOfRevenueAccount.add(hashMap);
							}
							// The dropdown is set up only when at least one account was parsed;
							// otherwise listRevenueAccount stays empty and validation rejects
							// every account.
							if (listOfRevenueAccount.size() > 0) {
								setRevenueAccountType();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Builds the account names in record order, shows the bill's account by matching its id
	 * (ignoring letter case), then attaches the dropdown adapter.
	 */
	private void setRevenueAccountType() {
		listRevenueAccount.clear();
		for (HashMap<String, String> map : listOfRevenueAccount) {
			listRevenueAccount.add(map.get("GL_Account_Name"));
		}


		String str_Revenue_Acct = hashMap.get("GL_Account_Type_Identifier");
		for (int i = 0; i < listOfRevenueAccount.size(); i++) {
			HashMap<String, String> map = listOfRevenueAccount.get(i);
			if (map.get("GL_Account_Type_Identifier").equalsIgnoreCase(str_Revenue_Acct)) {
				spRevenueAccount.setText(map.get("GL_Account_Name"));
				break;
			}
		}
		spRevenueAccount.setAdapter(spinnerAdap2(listRevenueAccount));
	}

	private void setDefaultSpinnerCurrency() {
		spCurrency.setAdapter(spinnerAdap(getResources().getStringArray(R.array.currencyarray)));
	}

	/*This is for Dynamic Create Extra Bill Item*/
	private void setExtraData(int isTriggerViaBtn) {
		// Redraws all extra rows from listOfExtraItems. Argument 1 first appends a blank row
		// pointing at the first invoice item, while 0 only redraws; without invoice items a toast
		// is shown and no row is added.
		if ((listofInvoice != null) && (listofInvoice.size() != 0)) {
			if (isTriggerViaBtn == 1) { //only add a new row when triggered by the button
				HashMap<String, String> map = new HashMap<>();
				map.put("pos", "0");
				map.put("amount", "");
				map.put("details", "");
				map.put("name", listofInvoice.get(0).get("School_Invoice_Item_Name"));
				map.put("ischecked", "false");
				map.put("original_amount", "");
				map.put("original_details", "");
				listOfExtraItems.add(map);
			}
			layoutExtra.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int i = 0; i < listOfExtraItems.size(); i++) {
				final HashMap<String, String> map = listOfExtraItems.get(i);
				final View itemView = inflater.inflate(R.layout.rowcreateselectivebill, layoutExtra, false);
				final AutoCompleteTextView spinner = (AutoCompleteTextView) itemView.findViewById(R.id.spitem);
				ImageView imgitem = (ImageView) itemView.findViewById(R.id.imgitem);
				setDropdown(spinner, imgitem);
				final EditText etamount = (EditText) itemView.findViewById(R.id.etamount);
				final EditText etdetails = (EditText) itemView.findViewById(R.id.etdetails);
				ImageView imgdelete = (ImageView) itemView.findViewById(R.id.imgdelete);
				ImageView imgmore = (ImageView) itemView.findViewById(R.id.imgmore);
				TextView tvbilldiscount = (TextView) itemView.findViewById(R.id.tvbilldiscount);
				if (map.containsKey("Discount")) {
					Double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
					if (discount > 0) {
						tvbilldiscount.setVisibility(View.VISIBLE);
					}
				}
				setDropdownFilter(spinner, imgitem, new ArrayList<>(listofInvoiceItem));
				// pos is always a valid index here, since extra rows start at 0 and are updated
				// only from item selection.
				spinner.setText(listofInvoiceItem.get(Integer.parseInt(map.get("pos"))));
				if (map.containsKey("Discount")) {
					if (map.containsKey("ischecked")) {
						if (map.get("ischecked").equalsIgnoreCase("false")) {
							//if not checked then we need change bills amount
							Double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
							// As with existing rows, a saved row that is not opted out shows
							// original_amount minus Discount.
							Double amount = Double.valueOf(convertNullToZerp((map.get("original_amount")))) - discount;
							map.put("amount", String.valueOf(amount));
							listOfExtraItems.set(i, map);
						}
					}
				}
				// Filled before the watchers are attached, so the redraw does not write back into
				// the maps.
				etamount.setText(map.get("amount"));
				etdetails.setText(map.get("details"));

				if (map.containsKey("ischecked") && map.get("ischecked").equalsIgnoreCase("true")) {
					etamount.setText("0");
					etamount.setEnabled(false);
					etamount.setClickable(false);
					itemView.findViewById(R.id.relitem).setEnabled(false);
				}
				imgdelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Extra rows are not yet on the server, so removing one only drops its
						// view and map; the redraw then renumbers the tags. No minimum count
						// applies.
						int posToRemove = (int) itemView.getTag();
						layoutExtra.removeViewAt(posToRemove);
						listOfExtraItems.remove(posToRemove);
						setExtraData(0);
						changeTotalAmount();
					}
				});

				imgmore.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int pos = (Integer) itemView.getTag();
						HashMap<String, String> map1 = listOfExtraItems.get(pos);
						showExtraDialog(pos, map1);
					}
				});

				// Extra rows have no first-load gate. The selected item's Default_Amount is used
				// when the amount field is empty or when the item differs from the stored pos. For
				// example, a row at pos "0" with 50 keeps 50 if item 0 is chosen again, but takes
				// item 2's default when item 2 is chosen.
				spinner.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						int Pos = listofInvoiceItem.indexOf(spinner.getText().toString());

						int posee = (Integer) itemView.getTag();
						HashMap<String, String> earlierMap = listofInvoice.get(Pos);
						String newAmount = earlierMap.get("Default_Amount");
						HashMap<String, String> item = listOfExtraItems.get(posee);
						EditText amounte = (EditText) itemView.findViewById(R.id.etamount);

						// use the default amount when the field is empty or a different item was chosen
						if (newAmount != null && !newAmount.equalsIgnoreCase("null") && newAmount.length() > 0 && amounte != null) {
							//for first loading
							if (amounte.getText().toString().trim().length() == 0) {
								item.put("amount", newAmount);
								item.put("original_amount", newAmount);
								amounte.setText(newAmount);
							} else {
								if (!item.get("pos").equals("" + Pos)) {
									item.put("amount", newAmount);
									item.put("original_amount", newAmount);
									amounte.setText(newAmount);
								}
							}
						}
						// pos and name are updated in place, so keys such as Discount and
						// ischecked survive a change of item.
						item.put("pos", String.valueOf(Pos));
						item.put("name", earlierMap.get("School_Invoice_Item_Name"));
						listOfExtraItems.set(posee, item);
						changeTotalAmount();
					}
				});

				// Unlike existing rows, the map is changed in place, so its other keys are kept.
				etamount.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int pos = Integer.parseInt(String.valueOf(itemView.getTag()));
						HashMap<String, String> earlierMap = listOfExtraItems.get(pos);
						earlierMap.put("amount", s.toString());
						listOfExtraItems.set(pos, earlierMap);
						changeTotalAmount();
					}
				});

				etdetails.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
					                              int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						int pos = Integer.parseInt(String.valueOf(itemView.getTag()));
						HashMap<String, String> earlierMap = listOfExtraItems.get(pos);
						earlierMap.put("details", s.toString());
						listOfExtraItems.set(pos, earlierMap);
					}
				});

				// Tags equal the row's index in listOfExtraItems and are read by the listeners
				// when they fire.
				itemView.setTag(i);
				spinner.setTag(i);
				etamount.setTag("amount" + i);

				// Added at index i, keeping view order the same as list order.
				layoutExtra.addView(itemView, i);
			}
		} else {
			Utils.showToast(getActivity(), getString(R.string.no_invoiceitem));
		}
	}

	/**
	 * Works like showDialog for an extra row, but it does not record original_amount and
	 * original_details when opening. Unchecking opt-out therefore restores whatever those keys
	 * already hold: the values set by item selection or gross edits, or the empty strings of a new
	 * row.
	 */
	private void showExtraDialog(final int tag, final HashMap<String, String> map) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialogrowselectivebill);
		final CheckBox chkOpt = (CheckBox) dialog.findViewById(R.id.chkopt);
		final EditText edtDiscount = (EditText) dialog.findViewById(R.id.edtdiscount);
		final EditText edtOAmount = (EditText) dialog.findViewById(R.id.edtamount);
		final EditText edtDiscountPercent = (EditText) dialog.findViewById(R.id.edtdiscountpercent);
		final TextView tvDiscountedAmount = (TextView) dialog.findViewById(R.id.tvdiscountedamount);

		if (map.containsKey("ischecked")) {
			if (map.get("ischecked").equals("true")) {
				chkOpt.setChecked(true);
			}
		}
		edtDiscount.setText(map.get("Discount"));
		// Gross is amount plus Discount, as in showDialog.
		Double net = Double.valueOf(convertNullToZerp(map.get("amount"))) + Double.valueOf(convertNullToZerp(map.get("Discount")));
		Double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
		edtOAmount.setText(String.valueOf(net));
		tvDiscountedAmount.setText("Discounted Amount: " + (net - discount));
		if (chkOpt.isChecked()) {
			edtDiscount.setEnabled(false);
			edtDiscountPercent.setEnabled(false);
			edtOAmount.setEnabled(false);
		}
		chkOpt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chkOpt.isChecked()) {
					String amt = map.get("amount");
					String detail;
					if (listCurrency.contains(spCurrency.getText().toString())) {
						detail = "Opt & Excluded from Bill -( " + spCurrency.getText().toString() + " " + amt + " )";
						map.put("details", detail);
					} else {
						detail = "Opt & Excluded from Bill -( " + amt + " )";
						map.put("details", detail);
					}
					map.put("ischecked", "true");
					map.put("amount", "0");
					edtDiscount.setEnabled(false);
					edtDiscountPercent.setEnabled(false);
					edtOAmount.setEnabled(false);
				} else {
					map.put("details", map.get("original_details"));
					map.put("amount", map.get("original_amount"));
					map.put("ischecked", "false");
					edtDiscount.setEnabled(true);
					edtDiscountPercent.setEnabled(true);
					edtOAmount.setEnabled(true);
					edtOAmount.setText(map.get("original_amount"));
				}
			}
		});

		edtDiscountPercent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			                              int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					double percent = Double.valueOf(convertNullToZerp(s.toString())) / 100;
					double amount = Double.valueOf(convertNullToZerp(edtOAmount.getText().toString()));
					double tmpAmt = percent * amount;
					edtDiscount.setText(String.valueOf(tmpAmt));
					tvDiscountedAmount.setText("Discounted Amount: " + (amount - tmpAmt));
				}
			}
		});

		edtDiscount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double amtCredit = Double.valueOf(convertNullToZerp(s.toString()));
				double amtTuition = Double.valueOf(convertNullToZerp(edtOAmount.getText().toString()));
				tvDiscountedAmount.setText("Discounted Amount: " + (amtTuition - amtCredit));
			}
		});

		edtOAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				double amtTuition = Double.valueOf(convertNullToZerp(s.toString()));
				double amtCredit = Double.valueOf(convertNullToZerp(edtDiscount.getText().toString()));
				tvDiscountedAmount.setText("Discounted Amount: " + (amtTuition - amtCredit));
				// A new gross replaces both the original and current amount on the map.
				map.put("original_amount", s.toString());
				map.put("amount", s.toString());
			}
		});
		dialog.findViewById(R.id.tvsave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chkOpt.isChecked()) {
					map.put("ischecked", "true");
				} else {
					map.put("ischecked", "false");
				}

				map.put("Discount", edtDiscount.getText().toString());

				// Save redraws the extra rows without appending one, then recalculates the total.
				listOfExtraItems.set(tag, map);
				setExtraData(0);
				changeTotalAmount();
				Utils.hideSoftKeyboard(getActivity(), v);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
