/*
 * A form screen for recording an expense against a GL account type, paid either to an employee or
 * to a vendor, with a signature or receipt image attached. When the activity is created, it fills
 * lists of expense types, employees, currencies and branches from cached JSON in UserPreference,
 * and fetches vendors and bank accounts over HTTP. Once filled, each list gets a placeholder row
 * at index 0, so a spinner position indexes its list directly. Submitting validates the form,
 * stores the values in globalBundle and then asks whether to pay now. "Yes" opens a payment dialog
 * that posts to transaction/expense, and "No" posts an unpaid bill to transaction/expense_bill.
 * Both success paths reset the form.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateNewVendorFragment;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Test extends BaseFragment implements OnClickListener {
	/**
	 * Request codes passed to startActivityForResult by selectImage. onActivityResult switches on
	 * them to decide how to get an image URI from the returned Intent.
	 */
	public static final int SELECT_CAMERA = 101;
	public static final int SELECT_GALLERY = 102;
	/**
	 * Shares its adapter with spExpenseType, so it suggests the same expense-type names. A picked
	 * suggestion is mapped back to a list index by name through getExpenseTypeIndex.
	 */
	private AutoCompleteTextView atAccount;
	private Spinner spEmployee, spExpenseType, spRecordorPayBill, spBranch,
			spVendor;
	private Button btnSignature, btnReceipt;
	private EditText edtAmount, edtNote, edtPayee, edtDate;
	private Spinner spCurrency;
	private ImageView imgView, imgDate;
	private ImageView imgdropdown;
    /**
     * Carries the validated bill values from callPostWebService to the two later steps.
     * expenseBillPaymentDialog reads "Amount", "Date", "Transaction_Type", "Payer_Payee",
     * "Transaction_Description" and "Currency_Identifier" from it, and submitBillOnly reads
     * "Date". All values are stored as strings.
     */
    Bundle globalBundle = new Bundle();
	/**
	 * Loaded from resources in onCreateView. Element 0 of each array is the placeholder label in
	 * its spinner and also the toast text when that spinner is left on position 0.
	 */
	private String[] strBranch, strCurrency, strEmployee, strVendor, strExpense;

	/**
	 * Each row is a map of one JSON object's fields. After a set*Spinner call on a non-empty list,
	 * index 0 holds a placeholder row, so spinner position i reads list row i. The vendor list
	 * also holds a "New Vendor" row at index 1.
	 */
	private List<HashMap<String, String>> listofCurrency = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listofEmployee = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listofVendors = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listofExpenseType = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled by the bank-account request. After parsing, a "select account" row is put at index 0;
	 * it has no School_Bank_Account_Identifier key.
	 */
	private List<HashMap<String, String>> listOfBankAccounts = new ArrayList<HashMap<String, String>>();
	private DatabaseHelper dbHelper;
	private UserPreference pref;
    private String picturePath = "";
	/**
	 * Base64 of the latest signature or receipt image. It is null until one is captured, is set
	 * back to null by resetUI, and is sent as GL_Document_Content.
	 */
	private String imagebase64format = null;
	/**
	 * Last expense-type position chosen, either through the spinner or the autocomplete field.
	 * Being static, it is shared by all instances of the class. setVendorSpinner re-selects it
	 * after rebuilding the vendor list.
	 */
	private static int selectedExpenseType;

	/**
	 * Set by the account spinner in the payment dialog. It stays "" until a row other than the
	 * placeholder is picked, and is sent as School_Bank_Account_Identifier.
	 */
	private String bankId = "";
	/**
	 * 0 means no payee kind has been chosen yet, 1 means employee and 2 means vendor. The
	 * expense-type listeners set it from the row's Employee_Vendor field. Validation and the
	 * payloads use it to decide which identifiers to send.
	 */
	int employeeOrVendor = 0;

	/**
	 * Returns a new RecordExpenseFragment with args set as its fragment arguments.
	 */
	public static RecordExpenseFragment newInstance(Bundle args) {
		RecordExpenseFragment fragment = new RecordExpenseFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both helpers need the activity as context, so they are built here. Fragments get
		// onActivityCreated after onCreateView, so the spinners that checkResponse rebuilds
		// already exist at this point.
		dbHelper = new DatabaseHelper(getActivity());
		pref = new UserPreference(getActivity());

		// Clears the shared signature flag and bitmap, so openSignatureDialog starts from an empty
		// pad on this screen.
		Constant.setSignature(false);
		Constant.setBitmapImage(null);

		// The type codes select which list is parsed: 1 expense types, 2 employees, 4 currencies,
		// 5 branches. Vendors come from the network request below instead of a cache.
		checkResponse(1, pref.getAccountTypeCache());
		checkResponse(2, pref.getEmployeeCache());

		Map<String, String> map = new HashMap<String, String>();
		// GET for the school's vendors; the response is parsed as a JSON array of vendor objects.
		map.put("url", Constant.URL + "school/vendors?school_id="
				+ pref.getSchoolId());
		new ParseController(getActivity(), HttpMethod.GET, map, false, "",
				new AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String savedschooldata) {
						try {
							// Clearing first keeps a repeated response from appending duplicate
							// rows. If a key is missing, getString throws: the rows parsed so far
							// stay in the list and setVendorSpinner is not reached.
							listofVendors.clear();
							JSONArray jsarray = new JSONArray(savedschooldata);
							if (jsarray.length() > 0) {
								for (int i = 0; i < jsarray.length(); i++) {
									HashMap<String, String> hashmap = new HashMap<String, String>();
									JSONObject jsobject = jsarray
											.getJSONObject(i);
									hashmap.put("School_Vendor_Identifier",
											jsobject.getString("School_Vendor_Identifier"));
									hashmap.put("Vendor_Name",
											jsobject.getString("Vendor_Name"));
									hashmap.put(
											"Vendor_Mobile_Number",
											jsobject.getString("Vendor_Mobile_Number"));
									hashmap.put(
											"Vendor_Email_Address",
											jsobject.getString("Vendor_Email_Address"));
									listofVendors.add(hashmap);
								}
							}
							// Rebuilds the vendor adapter. That call also inserts the placeholder
							// and "New Vendor" rows in front of the parsed vendors.
							setVendorSpinner();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String faileddata) {
						// On failure, the failure text is shown as a toast, and the vendor spinner
						// keeps whatever adapter it had.
						Utils.showToast(getActivity(), faileddata);
					}
				});

		checkResponse(4, pref.getCurrencyCache());
		checkResponse(5, pref.getBranchCache());

		Map<String, String> map1 = new HashMap<String, String>();
		// GET for the school's bank accounts, which feed the account spinner in the payment
		// dialog.
		map1.put("url", Constant.URL + "school/school_bank_account?school_id="
				+ pref.getSchoolId());
		new ParseController(getActivity(), HttpMethod.GET, map1, false,
				getString(R.string.loading), new AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String savedschooldata) {
						// Cleared before parsing so a second response replaces the rows rather
						// than adding to them.
						listOfBankAccounts.clear();
						try {
							JSONArray jsarray = new JSONArray(savedschooldata);
							for (int i = 0; i < jsarray.length(); i++) {
								HashMap<String, String> hashmap = new HashMap<String, String>();
								JSONObject jsobject = jsarray.getJSONObject(i);
								hashmap.put("School_Bank_Account_Identifier",
										jsobject.getString("School_Bank_Account_Identifier"));
								hashmap.put("Bank_Account_Name",
										jsobject.getString("Bank_Account_Name"));
								hashmap.put("Bank_Name",
										jsobject.getString("Bank_Name"));
								listOfBankAccounts.add(hashmap);
							}
							// The placeholder goes in after the loop, at index 0, so the payment
							// dialog's account spinner starts on "select account". Its listener
							// ignores position 0.
							HashMap<String, String> hashmap = new HashMap<String, String>();
							hashmap.put("Bank_Account_Name",
									getString(R.string.select_account));
							hashmap.put("Bank_Name", "");
							listOfBankAccounts.add(0, hashmap);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String faileddata) {
						// A failure is only logged. The list then stays empty, and bankId keeps ""
						// unless an account is later chosen.
						Log.println(Log.ERROR, "Bank Api", faileddata);
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Binds the form views. The set*Spinner calls below use whatever the lists hold at this
		// moment. On first creation the lists are empty, so each spinner shows its resource array
		// until onActivityCreated parses the caches.
		View v = inflater.inflate(R.layout.recordexpense, container, false);

		Constant.setupUI(v.findViewById(R.id.hidekeyboardui), getActivity());

		imgView = (ImageView) v.findViewById(R.id.imgview);
		imgdropdown = (ImageView) v.findViewById(R.id.imgdestination);
		spBranch = (Spinner) v.findViewById(R.id.spbranch);
		spEmployee = (Spinner) v.findViewById(R.id.spemployee);
		spExpenseType = (Spinner) v.findViewById(R.id.spntransactiontype);
		spRecordorPayBill = (Spinner) v.findViewById(R.id.spnbillorpayment);
		spVendor = (Spinner) v.findViewById(R.id.spvendor);
		spCurrency = (Spinner) v.findViewById(R.id.spcurrency);
		edtNote = (EditText) v.findViewById(R.id.edtnote);
		edtPayee = (EditText) v.findViewById(R.id.edtpayee);
		edtAmount = (EditText) v.findViewById(R.id.edtamount);
		edtDate = (EditText) v.findViewById(R.id.etduedate);
		atAccount = (AutoCompleteTextView) v.findViewById(R.id.atvdestination);
		imgDate = (ImageView) v.findViewById(R.id.imgduedate);
		// Prefills today's date in UI format. callPostWebService later checks the text with
		// Utils.chkUIDateIsValid before converting it for the API.
		edtDate.setText(Utils.getCurrentDateUI());

		// These arrays must be loaded before the set*Spinner calls, because those calls read
		// element 0 for the placeholder label.
		strBranch = getResources().getStringArray(R.array.selectbranch);
		strCurrency = getResources().getStringArray(R.array.currency);
		strEmployee = getResources().getStringArray(R.array.selectemployee);
		strVendor = getResources().getStringArray(R.array.vendor);
		strExpense = getResources().getStringArray(R.array.expensetype);

		setExpenseTypeSpinner();
		setEmployeeSpinner();
		setVendorSpinner();
		setCurrencySpinner();
		setBranchSpinner();

		btnSignature = (Button) v.findViewById(R.id.btnsignature);
		btnReceipt = (Button) v.findViewById(R.id.btnreceipt);
		btnSignature.setOnClickListener(this);
		btnReceipt.setOnClickListener(this);
		imgDate.setOnClickListener(this);

		// The submit button, the receipt and signature buttons and the date icon all go to this
		// fragment's onClick, which dispatches on view id.
		v.findViewById(R.id.submit).setOnClickListener(this);
		setTitle(getString(R.string.recordexpense));

		// Runs for every selection, including the one a newly set adapter makes. Position 0 is the
		// placeholder and is ignored. For other positions it reads Employee_Vendor from the list
		// row at the same position, which relies on the placeholder invariant.
		spExpenseType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != 0) {
                    selectedExpenseType = position;
					String accountType = spExpenseType.getSelectedItem()
							.toString().trim();
                    // Clears the preview image when the expense type changes. Any other
                    // Employee_Vendor value, such as the placeholder's "none", leaves the enabled
                    // state and employeeOrVendor as they were.
                    imgView.setImageBitmap(null);
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
					String empOrVendor = listofExpenseType.get(position).get(
							"Employee_Vendor");

					// The match is case-insensitive, so "EMPLOYEE" also matches. An employee
					// expense enables the signature and disables the receipt; a vendor expense
					// does the reverse. Both branches set the employee spinner back to its
					// placeholder.
					if (empOrVendor != null && empOrVendor != ""
							&& empOrVendor.equalsIgnoreCase("Employee")) {
						spEmployee.setEnabled(true);
						spEmployee.setSelection(0);
						spVendor.setEnabled(false);
						spVendor.setSelection(0);
						btnSignature.setEnabled(true);
						btnReceipt.setEnabled(false);
                        employeeOrVendor = 1;
					} else if (empOrVendor != null && empOrVendor != ""
							&& empOrVendor.equalsIgnoreCase("Vendor")) {
						spEmployee.setEnabled(false);
						spEmployee.setSelection(0);
						spVendor.setEnabled(true);
						btnSignature.setEnabled(false);
						btnReceipt.setEnabled(true);
                        employeeOrVendor = 2;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// A suggestion's position counts only the filtered matches, not the whole list, so the
		// chosen text is looked up by name. For example, typing "Fu" may show "Fuel" at position 0
		// while it is row 2 of listofExpenseType.
		atAccount.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int typeIndex = getExpenseTypeIndex(parent.getItemAtPosition(position).toString());
				// getExpenseTypeIndex returns 0 for an unmatched name, so such a pick changes
				// nothing. A match applies the same employee/vendor switching as the spinner
				// listener, but without moving spExpenseType itself.
				if (typeIndex > 0) {
                    selectedExpenseType = typeIndex;
					String accountType = spExpenseType.getSelectedItem()
							.toString().trim();
                    imgView.setImageBitmap(null);
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
					String empOrVendor = listofExpenseType.get(typeIndex).get(
							"Employee_Vendor");

					if (empOrVendor != null && empOrVendor != ""
							&& empOrVendor.equalsIgnoreCase("Employee")) {
						spEmployee.setEnabled(true);
						spEmployee.setSelection(0);
						spVendor.setEnabled(false);
						spVendor.setSelection(0);
						btnSignature.setEnabled(true);
						btnReceipt.setEnabled(false);
                        employeeOrVendor = 1;
					} else if (empOrVendor != null && empOrVendor != ""
							&& empOrVendor.equalsIgnoreCase("Vendor")) {
						spEmployee.setEnabled(false);
						spEmployee.setSelection(0);
						spVendor.setEnabled(true);
						btnSignature.setEnabled(false);
						btnReceipt.setEnabled(true);
                        employeeOrVendor = 2;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The arrow icon next to the autocomplete field shows the full suggestion list without any
		// typing.
		imgdropdown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				atAccount.showDropDown();
			}
		});
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnreceipt:
			selectImage();
			break;
		case R.id.btnsignature:
			openSignatureDialog();
			break;
		case R.id.imgduedate:
			callDatePicker();
			break;
		case R.id.submit:
			callPostWebService();
			break;
		default:
			break;
		}
	}

	/**
	 * Linear search that starts at 1 to skip the placeholder row. The first exact, case-sensitive
	 * match on GL_Account_Name wins, and 0 means no match. Example: for rows [placeholder, "Rent",
	 * "Fuel"], "Fuel" gives 2 and "fuel" gives 0.
	 */
	private int getExpenseTypeIndex(String name) {
		for (int i = 1; i < listofExpenseType.size(); i++) {
			if (name.equals(listofExpenseType.get(i).get("GL_Account_Name"))) {
				return i;
			}
		}
		return 0;
	}

	private void callDatePicker() {
		// The dialog writes the chosen date back into edtDate. It is shown through the child
		// fragment manager, so it is tied to this fragment.
		PastDatePickerDialog box = new PastDatePickerDialog();
		box.setEditTextToDisplay(edtDate);
		box.show(getChildFragmentManager(), null);
	}

	/**
	 * Runs the checks in order; the first one that fails shows a toast and stops. Only when every
	 * check passes and building the JSON succeeds are the values copied into globalBundle and the
	 * confirmation dialog shown.
	 */
	private void callPostWebService() {
		if (spExpenseType.getSelectedItemPosition() == 0) {
			Utils.showToast(getActivity(), strExpense[0]);
		} else if (employeeOrVendor == 0) {
			Utils.showToast(getActivity(), getString(R.string.set_emp_vendor));
		} else {
			String payeer = edtPayee.getText().toString().trim();
			String discription = edtNote.getText().toString().trim();
			String amount = edtAmount.getText().toString().trim();
			String transactionType = spExpenseType.getSelectedItem().toString()
					.trim();
			String date = edtDate.getText().toString().trim();
			// Safe to index by spinner position here, because position 0 was rejected just above
			// and the placeholder keeps the positions aligned with list rows.
			String glId = listofExpenseType.get(
					spExpenseType.getSelectedItemPosition()).get(
					"GL_Account_Type_Identifier");
			if (employeeOrVendor == 1 && spEmployee.getSelectedItemPosition() ==  0) {
				Utils.showToast(getActivity(), strEmployee[0]);
			} else if (employeeOrVendor == 2 && (spVendor.getSelectedItemPosition() == 0 || spVendor.getSelectedItemPosition() == 1 )) {
				Utils.showToast(getActivity(), strVendor[0]);
			} else if (payeer.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.payee_amount));
			}  else if (spCurrency.getSelectedItemPosition() == 0) {
				Utils.showToast(getActivity(), strCurrency[0]);
			} else if (amount.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter) + " "
						+ getString(R.string.amount));
			} else if (date.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.enter) + " "
						+ getString(R.string.date));
			} else if (!Utils.chkUIDateIsValid(date)) {
				Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			} else {
				double billAmount;
				try {
					// Plain Double parsing: "12.50" gives 12.5, while "1,000" or "12a" throws and
					// shows the same "enter amount" toast before returning.
					billAmount = Double.parseDouble(amount);
				} catch (NumberFormatException e) {
					Utils.showToast(getActivity(), getString(R.string.enter) + " "
							+ getString(R.string.amount));
					return;
				}
				// Amounts below 1 are rejected, so 0.5, 0 and negative values never reach the
				// dialogs.
				if (billAmount < 1) {
					Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
				} else {
					JSONObject mapped = new JSONObject();
					JSONObject white_submitted_first = new JSONObject();
					try {
						// Reads the currency id from the row at the spinner position. If the
						// currency cache was never parsed, the spinner shows the resource array
						// and this get throws; the catch below only logs it and no dialog appears.
						int currency = Integer
								.parseInt(listofCurrency.get(
										spCurrency.getSelectedItemPosition())
										.get("Currency_Identifier"));

						mapped.put("Currency_Identifier", currency);
						white_submitted_first.put("Trasaction_Type",
								transactionType);
                        globalBundle.putString("Currency_Identifier", Integer.toString(currency));
						// An empty note becomes "None" in this object. globalBundle receives the
						// raw trimmed text, which may be empty.
						if (discription.length() == 0) {
							white_submitted_first.put("Transaction_Description",
									"None");
						} else {
							white_submitted_first.put("Transaction_Description",
									discription);
						}

						white_submitted_first.put("Amount", billAmount);

						// The school id from preferences is parsed as an int, and a non-numeric
						// value ends in the catch below.
						mapped.put("School_Identifier",
								Integer.parseInt(pref.getSchoolId()));
						white_submitted_first.put("Transaction_Scope", "expense");
						white_submitted_first.put("Payer_Payee", payeer);
						mapped.put("Created_Datetime",
								Utils.sendDateToApi(date));
						mapped.put("Created_By", pref.getName());
						mapped.put("Updated_By", pref.getName());
						white_submitted_first.put("GL_Account_Type_Identifier",
								Integer.parseInt(glId));
						// JSONObject.put replaces an existing key, so after the next line
						// GL_Account_Type_Identifier holds the string glId instead of the int.
						white_submitted_first.put("GL_Document_Content", imagebase64format);
						white_submitted_first.put("GL_Account_Type_Identifier", glId);
                        globalBundle.putString("GL_Document_Content", imagebase64format);
						// The branch is optional: position 0 leaves School_Branch_Identifier out.
						if (spBranch.getSelectedItemPosition() > 0) {
							int schoolBranchId = Integer
									.parseInt(listofBranch.get(
											spBranch.getSelectedItemPosition())
											.get("Branch_Identifier"));
							white_submitted_first.put("School_Branch_Identifier",
									schoolBranchId);
                            globalBundle.putString("Branch_Identifier", Integer.toString(schoolBranchId));
						}
						// For employees, Teacher_Identifier is tried first. Staff_Identifier is
						// used only when the teacher id text is empty, and the GL document type is
						// then the signature image.
						if (employeeOrVendor == 1) {
							String teacherId = getText(listofEmployee.get(
									spEmployee.getSelectedItemPosition()).get(
									"Teacher_Identifier"));
							if (teacherId.length() > 0) {
								white_submitted_first.put("Teacher_Identifier",
										Integer.parseInt(listofEmployee
												.get(spEmployee
														.getSelectedItemPosition())
												.get("Teacher_Identifier")));
								white_submitted_first.put("GL_Document_Type",
										"Expense Signature Image");
							} else {
								String staffId = getText(listofEmployee.get(
										spEmployee.getSelectedItemPosition())
										.get("Staff_Identifier"));
								if (staffId.length() > 0) {
									white_submitted_first.put("Staff_Identifier",
											Integer.parseInt(listofEmployee
													.get(spEmployee
															.getSelectedItemPosition())
													.get("Staff_Identifier")));
									white_submitted_first.put("GL_Document_Type",
											"Expense Signature Image");

								} else {
									// An employee row with neither id stops here with the "select
									// employee" toast, before any value is put into globalBundle.
									Utils.showToast(getActivity(), strEmployee[0]);
									return;
								}
							}
						} else if (employeeOrVendor == 2) {
							// The vendor id is read from the row at the spinner position.
							// Positions 0 and 1 were excluded by the validation above.
							int vendorId = Integer
									.parseInt(listofVendors.get(
											spVendor.getSelectedItemPosition())
											.get("School_Vendor_Identifier"));
							white_submitted_first.put("School_Vendor_Identifier",
									vendorId);
							white_submitted_first.put("GL_Document_Type",
									"Expense Receipt Image");
                            globalBundle.putString("School_Vendor_Identifier", Integer.toString(vendorId));
						}
						
						JSONObject payment = new JSONObject();
						
						payment.put("Amount", amount);
						payment.put("Trasaction_Type", globalBundle.get("Transaction_Type")
								+ " Payment");

						payment.put("Payer_Payee", globalBundle.get("Payer_Payee"));

						payment.put("Transaction_Description",
								globalBundle.get("Transaction_Description"));

						mapped.put("Payment_Details", payment);

						mapped.put("Invoice_Details", white_submitted_first);
						
						// These values are read back by expenseBillPaymentDialog and
						// submitBillOnly. "Date" is stored already converted by
						// Utils.sendDateToApi.
						globalBundle.putString("Payer_Payee", payeer);
						globalBundle.putString("Transaction_Description", discription);
						globalBundle.putString("Amount", amount);
						globalBundle.putString("Transaction_Type", transactionType);
						globalBundle.putString("Date", Utils.sendDateToApi(date));
						globalBundle.putString("GL_Account_Type_Id", glId);
						// GL_Document_Type is always put by this point, since an employee with
						// neither id returns above with a toast.
						globalBundle.putString("GL_Document_Type", white_submitted_first.getString("GL_Document_Type"));
						
                        // Reached only after every check and JSON step has succeeded. The dialog
                        // decides between a bill with immediate payment and an unpaid bill.
                        confirmPaymentDialog();

					} catch (Exception e) {
						// Any failure while building the JSON, such as a parse error or a missing
						// list row, is only printed, and the form stays as it is.
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Modal pad for the employee's signature. "Clear" wipes the drawing, and the done button turns
	 * the drawing into the attached image.
	 */
	private void openSignatureDialog() {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.signature_screen);
		dialog.setTitle("Signature");

		dialog.show();

		final SignatureView mSignatureView = (SignatureView) dialog
				.findViewById(R.id.signatureView);
		final Button btnClear = (Button) dialog.findViewById(R.id.clear);

		btnClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSignatureView.clearSignature();
			}
		});
		// This button uses the "done" id. Pressing it commits the drawing and closes the dialog.
		Button btnCancel = (Button) dialog.findViewById(R.id.done);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A non-null bitmap is base64-encoded into imagebase64format, stored in Constant
				// and shown in the preview. When getImage returns null, the shared bitmap and flag
				// are cleared instead.
				Bitmap b = mSignatureView.getImage();
				if (b != null) {
					imagebase64format = Constant.encodeTobase64(b);
					Constant.setBitmapImage(b);
					Constant.setSignature(true);
					imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
				} else {
					Constant.setSignature(false);
					Constant.setBitmapImage(null);
					imgView.setImageBitmap(Constant.getBitmapImage());
                    imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
				}
				dialog.dismiss();
			}
		});

		// The pad is cleared when no signature has been saved through Constant. Once one has been
		// saved, the pad is left as SignatureView sets it up.
		if (!Constant.getSignature()) {
			mSignatureView.clearSignature();
		}
	}

	/**
	 * Both request codes are turned into one image URI, then into a file path shown through
	 * MainActivity's image loader. A non-OK result, a null Intent or another request code leaves
	 * uri null and shows the failure toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		switch (requestCode) {
		case SELECT_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Without EXTRA_OUTPUT, the camera returns a small bitmap in the extras under
					// "data". insertImage stores that bitmap in the media store and returns a
					// content URI string, so the camera path continues with a URI like the gallery
					// path.
					Bitmap photo = (Bitmap) data.getExtras().get("data");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					uri = Uri
							.parse(MediaStore.Images.Media.insertImage(
									getActivity().getContentResolver(), photo,
									"title", null));
				} 
			}
			break;
		case SELECT_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					uri = data.getData();
				}
			}

			break;
		}
		if (uri != null) {
			// Below KitKat, the path is read from the MediaStore DATA column of the URI. From
			// KitKat on, gallery picks resolve through ImageUtility, and camera shots are copied
			// into a new file.
			int currentapiVersion = Build.VERSION.SDK_INT;
			if (currentapiVersion < Build.VERSION_CODES.KITKAT) {
				try {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(
							uri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// The path is taken from the first cursor row. The casts require the host
					// activity to be MainActivity, which owns imageLoader and its display options.
					picturePath = cursor.getString(columnIndex);
					((MainActivity)getActivity()).imageLoader.displayImage("file://" + picturePath, imgView, ((MainActivity)getActivity()).options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// imagebase64format is set only when the image finishes loading. A
							// failed or cancelled load leaves the previous value in place. The
							// transparent background lets the loaded picture show instead of the
							// white fill.
							imagebase64format = Constant.encodeTobase64(loadedImage);
							((ImageView)view)
									.setBackgroundColor(getResources().getColor(R.color.transparent));
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
					cursor.close();
				} catch (Exception e) {
					// In this branch, any exception from the query, the cursor or the cast shows
					// the same failure toast as a missing URI.
					Utils.showToast(getActivity(), getString(R.string.fail_image));
				}
			} else {
				if (requestCode == SELECT_GALLERY) {
					// For gallery picks on KitKat and later, picturePath comes from
					// ImageUtility.getKitkatMediaPath.
					picturePath = ImageUtility.getKitkatMediaPath(getActivity(),
							uri);
				} else if (requestCode == SELECT_CAMERA) {
					try {
						// Decodes the stored camera image through a read-only file descriptor,
						// then writes it as JPEG at quality 90 into a new file from
						// Constant.getOutputMediaFile(1). Its path becomes picturePath for
						// display.
						ParcelFileDescriptor parcelFileDescriptor = getActivity()
								.getContentResolver()
								.openFileDescriptor(uri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor
								.getFileDescriptor();
						Bitmap bmap = BitmapFactory
								.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
						File mediaFile = Constant.getOutputMediaFile(1);
						picturePath = mediaFile.getPath();

						try {
							FileOutputStream out = new FileOutputStream(
									mediaFile);
							// recycle frees the bitmap's pixels, so it has to come after compress
							// has written them. The stream is closed afterwards.
							bmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
							if (bmap != null) {
								bmap.recycle();
							}
							out.close();

						} catch (FileNotFoundException e) {
							// I/O failures here are only printed. picturePath then holds the new
							// file's path if the file was already created, or its earlier value
							// otherwise.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				((MainActivity)getActivity()).imageLoader.displayImage("file://" + picturePath, imgView, ((MainActivity)getActivity()).options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imagebase64format = Constant.encodeTobase64(loadedImage);
						((ImageView)view)
						.setBackgroundColor(getResources().getColor(R.color.transparent));
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			}
		}
		else {
			Utils.showToast(getActivity(), getString(R.string.fail_image));
		}
	}

	/**
	 * The chosen option is matched by comparing its label with the same string resources. Camera
	 * and gallery intents are wrapped in a chooser and return to onActivityResult under
	 * SELECT_CAMERA or SELECT_GALLERY.
	 */
	private void selectImage() {
		final CharSequence[] options = { getString(R.string.takephoto),
				getString(R.string.select_gallery), getString(R.string.cancel) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.addphoto));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals(getString(R.string.takephoto))) {
					// These values are built but not passed to the camera intent, which gets no
					// output URI. The capture therefore returns as an extras bitmap.
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE,
							"Camera_Example.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION,
							"Image capture by camera");
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							SELECT_CAMERA);
				} else if (options[item].equals(getString(R.string.select_gallery))) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							SELECT_GALLERY);

				} else if (options[item].equals(getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Clears one list, parses the JSON into row maps and rebuilds the matching spinner. Any
	 * exception, such as a null cache or a missing key, is printed; the list keeps the rows parsed
	 * so far and its spinner is not rebuilt.
	 */
	private void checkResponse(int type, String response) {
		try {
			if (type == 1) {
				listofExpenseType.clear();
				JSONArray jsarray = new JSONArray(response);
				if (jsarray.length() > 0) {
					for (int i = 0; i < jsarray.length(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						JSONObject jsobject = jsarray.getJSONObject(i);
						hashmap.put("GL_Account_Type_Identifier",
								jsobject.getString("GL_Account_Type_Identifier"));
						hashmap.put("GL_Account_Type_Parent_Identifier", jsobject
								.getString("GL_Account_Type_Parent_Identifier"));
						hashmap.put("GL_Account_Name",
								jsobject.getString("GL_Account_Name"));
						hashmap.put("GL_Account_Description",
								jsobject.getString("GL_Account_Description"));
						hashmap.put("Revenue_Expense",
								jsobject.getString("Revenue_Expense"));
						hashmap.put("Employee_Vendor",
								jsobject.getString("Employee_Vendor"));
						listofExpenseType.add(hashmap);
					}
				}
				setExpenseTypeSpinner();
			} else if (type == 2) {
				listofEmployee.clear();
				// The employee cache is an object with "Teachers" and "Staff" arrays. Both are
				// copied into one list with the same keys, so each row carries both a
				// Teacher_Identifier and a Staff_Identifier.
				JSONObject jsobject = new JSONObject(response);
				JSONArray jsarray = jsobject.getJSONArray("Teachers");
				if (jsarray.length() > 0) {
					for (int i = 0; i < jsarray.length(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						JSONObject jsobject2 = jsarray.getJSONObject(i);
						hashmap.put("Frist_Name", jsobject2.getString("Frist_Name"));
						hashmap.put("Middle_Name",
								jsobject2.getString("Middle_Name"));
						hashmap.put("Last_Name", jsobject2.getString("Last_Name"));
						hashmap.put("Teacher_Identifier",
								jsobject2.getString("Teacher_Identifier"));
						hashmap.put("Person_Identifier",
								jsobject2.getString("Person_Identifier"));
						hashmap.put("Staff_Identifier",
								jsobject2.getString("Staff_Identifier"));
						listofEmployee.add(hashmap);
					}
				}
				// Staff rows are appended after teacher rows. setEmployeeSpinner sorts the whole
				// list by name, so the order here does not reach the UI.
				JSONArray jsarray1 = jsobject.getJSONArray("Staff");
				if (jsarray1.length() > 0) {
					for (int i = 0; i < jsarray1.length(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						JSONObject jsobject2 = jsarray1.getJSONObject(i);
						hashmap.put("Frist_Name", jsobject2.getString("Frist_Name"));
						hashmap.put("Middle_Name",
								jsobject2.getString("Middle_Name"));
						hashmap.put("Last_Name", jsobject2.getString("Last_Name"));
						hashmap.put("Teacher_Identifier",
								jsobject2.getString("Teacher_Identifier"));
						hashmap.put("Person_Identifier",
								jsobject2.getString("Person_Identifier"));
						hashmap.put("Staff_Identifier",
								jsobject2.getString("Staff_Identifier"));
						listofEmployee.add(hashmap);
					}
				}
				setEmployeeSpinner();
			} else if (type == 3) {
				listofVendors.clear();
				JSONArray jsarray = new JSONArray(response);
				if (jsarray.length() > 0) {
					for (int i = 0; i < jsarray.length(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						JSONObject jsobject = jsarray.getJSONObject(i);
						hashmap.put("School_Vendor_Identifier",
								jsobject.getString("School_Vendor_Identifier"));
						hashmap.put("Vendor_Name",
								jsobject.getString("Vendor_Name"));
						hashmap.put("Vendor_Mobile_Number",
								jsobject.getString("Vendor_Mobile_Number"));
						hashmap.put("Vendor_Email_Address",
								jsobject.getString("Vendor_Email_Address"));
						listofVendors.add(hashmap);
					}
				}
				setVendorSpinner();
			} else if (type == 4) {
				listofCurrency.clear();
				JSONArray jsarray = new JSONArray(response);
				if (jsarray.length() > 0) {
					for (int i = 0; i < jsarray.length(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						JSONObject jsobject = jsarray.getJSONObject(i);
						hashmap.put("Currency_Identifier",
								jsobject.getString("Currency_Identifier"));
						hashmap.put("Currency_Short_Symbol",
								jsobject.getString("Currency_Short_Symbol"));
						hashmap.put("Currency_Name",
								jsobject.getString("Currency_Name"));
						hashmap.put("Country_Name",
								jsobject.getString("Country_Name"));
						listofCurrency.add(hashmap);
					}
				}
				setCurrencySpinner();
			} else if (type == 5) {
				listofBranch.clear();
				JSONArray jsarray = new JSONArray(response);
				if (jsarray.length() > 0) {
					for (int i = 0; i < jsarray.length(); i++) {
						HashMap<String, String> hashmap = new HashMap<String, String>();
						JSONObject jsobject = jsarray.getJSONObject(i);
						hashmap.put("Branch_Identifier",
								jsobject.getString("Branch_Identifier"));
						hashmap.put("Branch_Code",
								jsobject.getString("Branch_Code"));
						hashmap.put("Branch_Name",
								jsobject.getString("Branch_Name"));
						hashmap.put("Branch_Location",
								jsobject.getString("Branch_Location"));
						hashmap.put("Branch_Mailing_Address_1",
								jsobject.getString("Branch_Mailing_Address_1"));
						hashmap.put("Branch_Mailing_Address_2",
								jsobject.getString("Branch_Mailing_Address_2"));
						hashmap.put("Branch_City", jsobject.getString("Branch_City"));
						hashmap.put("Branch_District",
								jsobject.getString("Branch_District"));
						hashmap.put("Branch_Country",
								jsobject.getString("Branch_Country"));
						hashmap.put("Branch_State_Province",
								jsobject.getString("Branch_State_Province"));
						listofBranch.add(hashmap);
					}
				}
				setBranchSpinner();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Because it inserts a placeholder row into the list, it must run once per refill;
	 * checkResponse clears and reparses before calling it. With an empty list, the resource array
	 * is shown and listofExpenseType stays empty.
	 */
	private void setExpenseTypeSpinner() {
		if (listofExpenseType == null || listofExpenseType.size() == 0) {
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, getResources()
							.getStringArray(R.array.expensetype));
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spExpenseType.setAdapter(accadap1);

			// The autocomplete field shares this adapter, so its suggestions always match the
			// spinner's labels.
			atAccount.setAdapter(accadap1);
		} else {
			List<String> list = new ArrayList<String>();
			for (HashMap<String, String> hashMap : listofExpenseType) {
				list.add(hashMap.get("GL_Account_Name"));
			}
			// The placeholder's Employee_Vendor "none" matches neither branch in the selection
			// listeners. Its identifier "0" is never sent, because position 0 fails validation.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("GL_Account_Name", "Select Expense Type");
			hashMap.put("GL_Account_Type_Identifier", "0");
			hashMap.put("Employee_Vendor", "none");
			listofExpenseType.add(0, hashMap);
			list.add(0, strExpense[0]);
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item_dropdown, list);
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spExpenseType.setAdapter(accadap1);
			atAccount.setAdapter(accadap1);
		}

	}

	private void setEmployeeSpinner() {
		if (listofEmployee == null || listofEmployee.size() == 0) {
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item_dropdown,
					getResources().getStringArray(R.array.employee));
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spEmployee.setAdapter(accadap1);
		} else {
			// Sorts case-insensitively by "first last" before the placeholder is added, so the
			// placeholder stays at index 0. For example, "anna Bell" sorts before "Bob Cole".
			// Middle names are ignored.
			Collections.sort(listofEmployee,
					new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) {
							String s1 = lhs.get("Frist_Name") + " "
									+ lhs.get("Last_Name");
							String s2 = rhs.get("Frist_Name") + " "
									+ rhs.get("Last_Name");
							return s1.toLowerCase().trim()
									.compareTo(s2.toLowerCase().trim());
						}
					});
			List<String> list = new ArrayList<String>();
			for (HashMap<String, String> hashMap : listofEmployee) {
				String first = hashMap.get("Frist_Name");
				String last = hashMap.get("Last_Name");
				list.add(first + " " + last);
			}
			// The placeholder has Teacher_Identifier "0" and no Staff_Identifier.
			// callPostWebService rejects position 0 before either is read.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("Frist_Name", "Select Employee");
			hashMap.put("Last_Name", "");
			hashMap.put("Teacher_Identifier", "0");
			listofEmployee.add(0, hashMap);
			list.add(0, strEmployee[0]);
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item_dropdown, list);
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spEmployee.setAdapter(accadap1);
		}

	}

	/**
	 * Also sets the record-or-pay-bill spinner from a fixed resource array each time it runs. The
	 * currency labels are the short symbols, with the placeholder inserted at index 0 of both the
	 * list and the labels.
	 */
	private void setCurrencySpinner() {
		ArrayAdapter<String> paybill = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, getResources().getStringArray(
						R.array.recordorpaybill));
		paybill.setDropDownViewResource(R.layout.spinner_item);
		spRecordorPayBill.setAdapter(paybill);

		if (listofCurrency == null || listofCurrency.size() == 0) {
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, getResources()
							.getStringArray(R.array.currency));
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spCurrency.setAdapter(accadap1);

		} else {
			List<String> list = new ArrayList<String>();
			for (HashMap<String, String> hashMap : listofCurrency) {
				list.add(hashMap.get("Currency_Short_Symbol"));
			}
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("Currency_Identifier", "0");
			hashMap.put("Currency_Short_Symbol", "Select Currency");
			listofCurrency.add(0, hashMap);
			list.add(0, strCurrency[0]);
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, list);
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spCurrency.setAdapter(accadap1);
		}

	}

	/**
	 * Same pattern as the other spinners: the resource array when the list is empty, otherwise the
	 * branch names with a "Select Branch" row (id "0") in front.
	 */
	private void setBranchSpinner() {
		if (listofBranch == null || listofBranch.size() == 0) {
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, getResources()
							.getStringArray(R.array.selectbranch));
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spBranch.setAdapter(accadap1);

		} else {
			List<String> list = new ArrayList<String>();
			for (HashMap<String, String> hashMap : listofBranch) {
				list.add(hashMap.get("Branch_Name"));
			}
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("Branch_Identifier", "0");
			hashMap.put("Branch_Name", "Select Branch");
			listofBranch.add(0, hashMap);
			list.add(0, strBranch[0]);
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, list);
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spBranch.setAdapter(accadap1);

		}
	}

	/**
	 * The listener, the "New Vendor" row and the re-selection below exist only when vendors were
	 * loaded. With an empty list, the spinner just shows the resource array.
	 */
	private void setVendorSpinner() {
		if (listofVendors == null || listofVendors.size() == 0) {
			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item_dropdown,
					getResources().getStringArray(R.array.vendor));
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spVendor.setAdapter(accadap1);

		} else {
			// Reverses the server order before the extra rows are inserted; for example, vendors
			// [A, B, C] appear as C, B, A below the two fixed rows.
			Collections.reverse(listofVendors);

			List<String> list = new ArrayList<String>();
			for (HashMap<String, String> hashMap : listofVendors) {
				list.add(hashMap.get("Vendor_Name"));
			}
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("School_Vendor_Identifier", "0");
			hashMap.put("Vendor_Name", "Select Vendor");
			listofVendors.add(0, hashMap);
			list.add(0, strVendor[0]);

			// "New Vendor" shares id "0" with the placeholder. Validation and this listener tell
			// the two apart only by position.
			HashMap<String, String> hashMap1 = new HashMap<String, String>();
			hashMap1.put("School_Vendor_Identifier", "0");
			hashMap1.put("Vendor_Name", "New Vendor");
			listofVendors.add(1, hashMap1);
			list.add(1, "New Vendor");

			ArrayAdapter<String> accadap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item_dropdown, list);
			accadap1.setDropDownViewResource(R.layout.spinner_item);
			spVendor.setAdapter(accadap1);

			// Opens CreateNewVendorFragment through the inherited mCommitCallback, marking it with
			// "from" = "newvendor".
			spVendor.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// position 1 is the "New Vendor" entry
					if (position == 1) {
						Bundle bundle = new Bundle();
						bundle.putString("from", "newvendor");
						CreateNewVendorFragment newFragment = CreateNewVendorFragment
								.newInstance(bundle);
						mCommitCallback.onFragmentCommit(newFragment, true);
						// Going back to position 0 keeps "New Vendor" from staying selected. It
						// also lets a later tap on it fire the listener again, since a spinner
						// reports a selection only when the position changes.
						spVendor.setSelection(0);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// If CreateNewVendorFragment has stored a vendor name, that vendor is selected. Names
			// are compared case-insensitively, and when several rows match, the last one wins.
			if (CreateNewVendorFragment.strVendorName != null) {
				for (int i = 0; i < listofVendors.size(); i++) {
					if (listofVendors.get(i)
							.get("Vendor_Name")
							.equalsIgnoreCase(
									CreateNewVendorFragment.strVendorName)) {
						spVendor.setSelection(i);
					}
				}
			}
            // Restores the expense type chosen earlier. That selection runs the expense-type
            // listener again, which re-applies the employee/vendor enabling.
            spExpenseType.setSelection(selectedExpenseType);
		}
	}

	/**
	 * "Yes" closes this prompt and opens the payment dialog. "No" posts the bill as unpaid through
	 * submitBillOnly.
	 */
	private void confirmPaymentDialog() {
		AlertDialog.Builder alertDialgoBuilder = new AlertDialog.Builder(getActivity());
		alertDialgoBuilder.setMessage(R.string.recordexpensebilldialogstring);
		alertDialgoBuilder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						expenseBillPaymentDialog();
					}
				});
		alertDialgoBuilder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitBillOnly();
						dialog.dismiss();
					}
				});
		alertDialgoBuilder.create().show();
	}

	/**
	 * Dialog for paying the bill right away from a school bank account. It posts both the invoice
	 * and the payment in one request.
	 */
	private void expenseBillPaymentDialog() {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.recordexpensebillpayment);
		dialog.setTitle(getString(R.string.paybill));
		final EditText etAmount = (EditText) dialog.findViewById(R.id.edtamount);
		Spinner spAccount = (Spinner) dialog.findViewById(R.id.spaccount);
		List<String> list = new ArrayList<String>();
		// Labels are "Bank_Name - Bank_Account_Name". The placeholder has an empty Bank_Name, so
		// it reads " - " followed by the select-account text.
		for (HashMap<String, String> map : listOfBankAccounts) {
			list.add(map.get("Bank_Name")+" - "+map.get("Bank_Account_Name"));
		}
		spAccount.setAdapter(spinnerAdap2(list));
		spAccount.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Position 0 is the placeholder and leaves bankId at its previous value, which
				// starts as "".
				if (position > 0) {
					bankId = listOfBankAccounts.get(position).get("School_Bank_Account_Identifier"); 
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		dialog.findViewById(R.id.btnsubmit).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject main = new JSONObject();
						JSONObject inv = new JSONObject();
						JSONObject payment = new JSONObject();
						if(globalBundle != null) {
							// Some values are read back from globalBundle as saved at submit time.
							// The GL id, employee or vendor id and branch are read again from the
							// current spinner positions.
							String glId = listofExpenseType.get(
									spExpenseType.getSelectedItemPosition()).get(
									"GL_Account_Type_Identifier");
							String amount = etAmount.getText().toString().trim();
							if (amount.length() == 0) {
								Utils.showToast(getActivity(), getString(R.string.enter) + " "
										+ getString(R.string.amount));
							} else if (Double.parseDouble(amount) > Double.parseDouble(globalBundle.getString("Amount"))) {
								Utils.showToast(getActivity(), "Payment amount is more than bill amount");
							} else {
								try {
									main.put("Created_Datetime", globalBundle.get("Date"));
									main.put("Created_By", pref.getName());
									main.put("Updated_By",
											pref.getName());
									main.put("Currency_Identifier", globalBundle.get("Currency_Identifier"));
									main.put("School_Identifier", pref.getSchoolId());

									inv.put("Trasaction_Type", globalBundle.get("Transaction_Type"));
									inv.put("Transaction_Description", globalBundle.get("Transaction_Description"));
									inv.put("Amount", globalBundle.get("Amount"));
									inv.put("GL_Account_Type_Identifier", glId);
									inv.put("GL_Document_Content", imagebase64format);
									if (spBranch.getSelectedItemPosition() > 0) {
										inv.put("School_Branch_Identifier", Integer.parseInt(listofBranch
												.get(spBranch.getSelectedItemPosition()).get("Branch_Identifier")));
									}

									// Mirrors the id choice in callPostWebService, but the id also
									// goes into the payment object, and Transaction_Scope is
									// "Employee" or "Vendor". An employee with neither id gets no
									// id and no document type here.
									if (employeeOrVendor == 1) {
										inv.put("Transaction_Scope", "Employee");
										String teacherId = getText(listofEmployee.get(
												spEmployee.getSelectedItemPosition()).get(
												"Teacher_Identifier"));
										if (teacherId.length() > 0) {
											int id = Integer
													.parseInt(listofEmployee.get(
															spEmployee
																	.getSelectedItemPosition())
															.get("Teacher_Identifier"));
											inv.put("Teacher_Identifier", id);
											payment.put("Teacher_Identifier", id);
											inv.put("GL_Document_Type",
													"Expense Signature Image");
										} else {
											String staffId = getText(listofEmployee.get(
													spEmployee.getSelectedItemPosition())
													.get("Staff_Identifier"));
											if (staffId.length() > 0) {
												int id = Integer.parseInt(listofEmployee
														.get(spEmployee
																.getSelectedItemPosition())
														.get("Staff_Identifier"));
												inv.put("Staff_Identifier",
														id);
												payment.put("Staff_Identifier", id);
												inv.put("GL_Document_Type",
														"Expense Signature Image");

											}
										}
									} else if (employeeOrVendor == 2) {
										int id = Integer.parseInt(listofVendors.get(
												spVendor.getSelectedItemPosition()).get(
												"School_Vendor_Identifier"));
										inv.put("School_Vendor_Identifier", id);
										payment.put("School_Vendor_Identifier", id);
										inv.put("GL_Document_Type", "Expense Receipt Image");
										inv.put("Transaction_Scope", "Vendor");
									}
									main.put("Invoice_Details", inv);

									payment.put("Amount", amount);
									payment.put("Trasaction_Type", globalBundle.get("Transaction_Type") + " Payment");
									payment.put("Payer_Payee", globalBundle.get("Payer_Payee"));
									payment.put("Transaction_Description", globalBundle.get("Transaction_Description"));
									payment.put("GL_Account_Type_Identifier", glId);
									// "" when no bank account was chosen in this dialog or an
									// earlier one.
									payment.put("School_Bank_Account_Identifier", bankId);

									main.put("Payment_Details", payment);

									main.put("Activity_Log_Data", userActivityLog(
											pref.getUserId(), "Financial Management", "Create Expense Payment"));

								} catch (Exception e) {
									// A JSON error is only logged; the POST below still runs with
									// the fields put so far.
									e.printStackTrace();
								}

								Map<String, String> map = new HashMap<String, String>();
								map.put("url", Constant.URL + "transaction/expense");
								map.put("body", main.toString());
								new ParseController(getActivity(), HttpMethod.POST, map,
										true, getString(R.string.loading),
										new AsyncTaskCompleteListener() {

											@Override
											public void onSuccess(String data) {
												// On success, the server text is shown, the dialog
												// closes and the form is cleared. On failure, the
												// dialog stays open so the payment can be tried
												// again.
												displaySuccessAlert(data);
												dialog.dismiss();
												resetUI();
											}

											@Override
											public void onFailed(String faileddata) {
												displayErrorAlert(faileddata);

											}
										});
							}
						}

					}
				});
		dialog.show();
	}

	/**
	 * Posts the expense as a bill with Bill_Status "Unpaid" and Original_Amount equal to Amount.
	 * It also adds one GL line item named after the expense type. Only the expense-type and
	 * payee-kind checks are repeated here; the other fields were validated in callPostWebService.
	 */
	private void submitBillOnly() {
		JSONObject main = new JSONObject();
		JSONObject glitem = new JSONObject();
		JSONObject glline = new JSONObject();
		if (spExpenseType.getSelectedItemPosition() == 0) {
			Utils.showToast(getActivity(), strExpense[0]);
		} else if (employeeOrVendor == 0) {
			Utils.showToast(getActivity(), getString(R.string.set_emp_vendor));
		} else {
			String discription = edtNote.getText().toString().trim();
			String amount = edtAmount.getText().toString().trim();
			String transactionType = spExpenseType.getSelectedItem().toString()
					.trim();
			String glId = listofExpenseType.get(
					spExpenseType.getSelectedItemPosition()).get(
					"GL_Account_Type_Identifier");

			HashMap<String, String> parameters = new HashMap<String, String>();
			try {
				glitem.put("School_Identifier", pref.getSchoolId());
				glitem.put("Trasaction_Type",
						transactionType);
				glitem.put("GL_Account_Type_Identifier", glId);
				glitem.put("Transaction_Description", discription);
				glitem.put("GL_Document_Content", imagebase64format);
                // The date comes from globalBundle, already converted by Utils.sendDateToApi when
                // the form was submitted.
                glitem.put("Created_Datetime", globalBundle.get("Date"));
				if (spBranch.getSelectedItemPosition() > 0) {
					glitem.put("School_Branch_Identifier", Integer.parseInt(listofBranch
							.get(spBranch.getSelectedItemPosition()).get("Branch_Identifier")));
				}
				if (employeeOrVendor == 2) {
					int vendorId = Integer.parseInt(listofVendors.get(
							spVendor.getSelectedItemPosition()).get(
							"School_Vendor_Identifier"));
					// In the bill payload, the vendor id is sent as a string, while the currency
					// id below is sent as an int.
					glitem.put("School_Vendor_Identifier",
							Integer.toString(vendorId));
					glitem.put("GL_Document_Type",
							"Expense Receipt Image");
				} else {
					// Covers employeeOrVendor 1, using the same teacher-then-staff order as the
					// other payloads. With neither id, the GL item has no payee id and no document
					// type.
					String teacherId = getText(listofEmployee.get(
							spEmployee.getSelectedItemPosition()).get(
							"Teacher_Identifier"));
					if (teacherId.length() > 0) {
						glitem.put("Teacher_Identifier", Integer
								.parseInt(listofEmployee.get(
										spEmployee.getSelectedItemPosition())
										.get("Teacher_Identifier")));
						glitem.put("GL_Document_Type",
								"Expense Signature Image");
					} else {
						String staffId = getText(listofEmployee.get(
								spEmployee.getSelectedItemPosition()).get(
								"Staff_Identifier"));
						if (staffId.length() > 0) {
							glitem.put("Staff_Identifier",
									Integer.parseInt(listofEmployee.get(
											spEmployee
													.getSelectedItemPosition())
											.get("Staff_Identifier")));
							glitem.put("GL_Document_Type",
									"Expense Signature Image");

						}
					}
				}
				glitem.put("Amount", amount);
				glitem.put("Original_Amount", amount);
				glitem.put("Bill_Status", "Unpaid");
				glitem.put(
						"Currency_Identifier",
						Integer.parseInt(listofCurrency.get(
								spCurrency.getSelectedItemPosition()).get(
								"Currency_Identifier")));
				glitem.put("Created_By", pref.getName());
				glitem.put("Updated_By", pref.getName());

				glline.put("GL_Item_Name", transactionType);
				glline.put("GL_Item_Amount", amount);
				glline.put("GL_Item_Description", discription);

				main.put("GL_Item", glitem);
				main.put("GL_Line_Item", glline);

				main.put("Activity_Log_Data", userActivityLog(pref.getUserId(),
						"Financial Management", "Create Expense Bill"));

				parameters.put("url", Constant.URL + "transaction/expense_bill");
				parameters.put("body", main.toString());

				// On success, the server text is shown and the form is cleared. On failure, the
				// error is shown and the form keeps its values.
				new ParseController(getActivity(), HttpMethod.POST, parameters,
						true, getString(R.string.loading),
						new AsyncTaskCompleteListener() {

							@Override
							public void onSuccess(String data) {
								displaySuccessAlert(data);
								resetUI();
							}

							@Override
							public void onFailed(String faileddata) {
								displayErrorAlert(faileddata);

							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns every spinner to its placeholder, re-enables both payee controls and both image
	 * buttons, drops the image and its base64 text, empties the text fields and sets the date back
	 * to today. Moving spExpenseType to 0 makes its listener run, but it ignores position 0.
	 */
	private void resetUI() {

		spBranch.setSelection(0);
		spCurrency.setSelection(0);
		spEmployee.setSelection(0);
		spEmployee.setEnabled(true);
		spExpenseType.setSelection(0);
		spVendor.setSelection(0);
		spVendor.setEnabled(true);
		btnSignature.setEnabled(true);
		btnReceipt.setEnabled(true);
		imgView.setImageBitmap(null);
        imgView.setBackgroundColor(getResources().getColor(R.color.whitecolor));
		imagebase64format = null;
		edtNote.setText("");
		edtPayee.setText("");
		edtAmount.setText("");
		edtDate.setText(Utils.getCurrentDateUI());

	}
}
