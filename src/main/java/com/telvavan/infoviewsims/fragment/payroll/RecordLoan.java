/*
 * Records the payout of an employee loan as a paid expense. Dropdowns are filled from JSON cached
 * in UserPreference: bank accounts, employees, GL account types and currencies. Picking an
 * employee starts a GET of that employee's loan terms. The first term not yet released goes into
 * the shared field map, and setData shows it. sendData checks every selection and posts an expense
 * bill with its payment; on the expected success message updateLoanTerm marks the term released. A
 * drawn signature or a receipt photo can be attached; it is held as base64 in imagebase64format
 * and sent with the bill.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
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

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class RecordLoan extends BaseFragment implements
		EasyPermissions.PermissionCallbacks {
	/**
	 * Request codes for the camera and gallery pickers; onActivityResult uses them to tell the two
	 * results apart.
	 */
	public final static int SELECT_CAMERA = 101;
	public final static int SELECT_GALLERY = 102;
	/**
	 * Permission request codes; onPermissionsGranted maps 9 back to the camera picker and 19 back
	 * to the gallery picker once storage access is granted.
	 */
	private final int REQUEST_WRITE_EXTERNAL_MEMORY = 9;
	private final int REQUEST_WRITE_EXTERNAL_MEMORY_2 = 19;

	private TextInputEditText edtLoanAmount, edtRate, edtDuration,
			edtCycleAmount, edtTotalPayable, edtInterestAmount, edtName;
	private EditText edtDate, edtNote, etCheque;
	private AutoCompleteTextView spBranch, spEmployee, spAccountType,
			spCurrency, spFinancialAccount, spModeOfPayment;
	private Button btnSignature, btnReceipt;

	/**
	 * listofBranch and listBranch are copies of the SchoolBranch lists, read by position together:
	 * the branch listener takes the index of a name in listBranch and reads the identifier from
	 * listofBranch at that index.
	 */
	private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
	/**
	 * masterListofEmployee is the full employee list built by getEmployee and is restored when the
	 * branch field is cleared; listOfBranchEmployees feeds branch selection; listOfEmployees backs
	 * whatever the employee dropdown currently shows.
	 */
	private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listofCurrency = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listofExpenseType = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> listOfBankAccounts = new ArrayList<HashMap<String, String>>();
	/**
	 * Label lists run parallel to the HashMap lists above: label i describes map i. Listeners and
	 * sendData turn a chosen label back into its map with indexOf, so each pair must be rebuilt
	 * together and in the same order.
	 */
	private List<String> listEmployees = new ArrayList<String>();
	private List<String> listCurrency = new ArrayList<String>();
	private List<String> listExpenseType = new ArrayList<String>();
	private List<String> listFinAccount = new ArrayList<String>();
	private List<String> paymentMode = new ArrayList<String>();
	/**
	 * Resource string arrays; entry 0 of each is used as the prompt toast when that choice is
	 * invalid, and for payment modes only entries from index 1 on become choices.
	 */
	private String[] strEmployee, strExpense, strCurrency, strPaymentMode;
	/**
	 * picturePath is the local file of the receipt image. imagebase64format holds whichever of
	 * signature or receipt was set last, is sent as GL_Document_Content, and stays null when
	 * neither was given.
	 */
	private String picturePath = "";
	private String imagebase64format = null;
	/**
	 * map holds the loan term loaded by getEmployeeLoanTerm; sendData refuses to submit while it
	 * is empty. linkMap is the employee passed in the "map" argument, used to preselect the
	 * employee and branch.
	 */
	private HashMap<String, String> map = new HashMap<String, String>(),
			linkMap = null;

	private ImageView imgView;
	private UserPreference pref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.recordloan, container, false);
		setTitle(getString(R.string.record_loan));
		pref = new UserPreference(getActivity());
		// Clears the signature state kept in Constant, so the signature dialog and image start
		// blank on this screen.
		Constant.setSignature(false);
		Constant.setBitmapImage(null);
		// Views must exist before the loaders below, because each loader sets an adapter on one of
		// them.
		initUI(root);
		getSchoolBank();
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("map")) {
			// linkMap has to be read before getEmployee, which compares every parsed teacher and
			// staff entry against it.
			linkMap = (HashMap<String, String>) bundle.getSerializable("map");
		}
		getEmployee();
		// Account types and currencies come from preference caches, not from a request, so these
		// dropdowns fill at once.
		getExpenseAccount(pref.getAccountTypeCache());
		getCurrency(pref.getCurrencyCache());
		return root;
	}

	/**
	 * Binds every view and wires the dropdowns, buttons and listeners. The branch listeners
	 * rebuild the employee list, and the employee listener starts the loan-term fetch.
	 */
	private void initUI(View root) {
		spBranch = (AutoCompleteTextView) root.findViewById(R.id.spbranch);
		spEmployee = (AutoCompleteTextView) root.findViewById(R.id.spemployee);
		spAccountType = (AutoCompleteTextView) root.findViewById(R.id.spaccounttype);
		spCurrency = (AutoCompleteTextView) root.findViewById(R.id.spcurrency);
		spModeOfPayment = (AutoCompleteTextView) root.findViewById(R.id.spmodeofpayment);
		spFinancialAccount = (AutoCompleteTextView) root.findViewById(R.id.spfinancialaccount);

		edtName = (TextInputEditText) root.findViewById(R.id.etname);
		edtLoanAmount = (TextInputEditText) root.findViewById(R.id.etloanamount);
		edtCycleAmount = (TextInputEditText) root.findViewById(R.id.etcycleamount);
		edtTotalPayable = (TextInputEditText) root.findViewById(R.id.ettotalpayable);
		edtDuration = (TextInputEditText) root.findViewById(R.id.etduration);
		edtRate = (TextInputEditText) root.findViewById(R.id.edtrate);
		edtInterestAmount = (TextInputEditText) root.findViewById(R.id.etinterest);
		edtDate = (EditText) root.findViewById(R.id.etdate);
		edtNote = (EditText) root.findViewById(R.id.edtnote);
		etCheque = (EditText) root.findViewById(R.id.etcheque);
		btnSignature = (Button) root.findViewById(R.id.btnsignature);
		btnReceipt = (Button) root.findViewById(R.id.btnreceipt);
		imgView = (ImageView) root.findViewById(R.id.imgview);

		ImageView imgBranch = (ImageView) root.findViewById(R.id.imgbranch);
		ImageView imgemployee = (ImageView) root.findViewById(R.id.imgemployee);
		ImageView imgaccounttype = (ImageView) root.findViewById(R.id.imgaccounttype);
		ImageView imgCurrency = (ImageView) root.findViewById(R.id.imgcurrency);
		ImageView imgModeOfPayment = (ImageView) root.findViewById(R.id.imgmodeofpayment);
		ImageView imgFinAccount = (ImageView) root.findViewById(R.id.imgfinaccount);

		setDropdown(spBranch, imgBranch);
		setDropdown(spEmployee, imgemployee);
		setDropdown(spAccountType, imgaccounttype);
		setDropdown(spCurrency, imgCurrency);
		setDropdown(spModeOfPayment, imgModeOfPayment);
		setDropdown(spFinancialAccount, imgFinAccount);

		strCurrency = getResources().getStringArray(R.array.currency);
		strEmployee = getResources().getStringArray(R.array.selectemployee);
		strExpense = getResources().getStringArray(R.array.expensetype);
		strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);

		// Skips index 0, the prompt entry; with a three-entry array only entries 1 and 2 become
		// payment choices.
		paymentMode.clear();
		for (int i = 1; i < strPaymentMode.length; i++) {
			paymentMode.add(strPaymentMode[i]);
		}
		spModeOfPayment.setAdapter(spinnerAdap2(paymentMode));
		spModeOfPayment.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The cheque-number field appears only when the chosen mode's text contains
				// "Cheque", matched case-sensitively; sendData then requires that field to be
				// filled.
				if (spModeOfPayment.getText().toString()
						.contains("Cheque")) {
					etCheque.setVisibility(View.VISIBLE);
				} else {
					etCheque.setVisibility(View.GONE);
				}
			}
		});

		root.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendData();
			}
		});

		btnReceipt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});

		btnSignature.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSignatureDialog();
			}
		});

		root.findViewById(R.id.imgdate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment dfragment = new DatePickerFragment();
				// The picker writes the picked date straight into edtDate, which sendData later
				// checks with Utils.chkUIDateIsValid.
				dfragment.setEditTextToDisplay(edtDate);
				dfragment.show(getChildFragmentManager(), null);
			}
		});

		spEmployee.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A label found in listEmployees gives the index of its map in listOfEmployees.
				// Staff are queried with staff_id and teachers with teacher_id, chosen by the
				// map's isstaff flag. A label not in the list only redraws the fields from the
				// current map.
				if (listEmployees.contains(spEmployee.getText().toString())) {
					int index = listEmployees.indexOf(spEmployee.getText().toString());
					HashMap<String, String> map = listOfEmployees.get(index);
					String url = (map.get("isstaff")).equalsIgnoreCase("true") ?
							Constant.URL + "employee_loan?school_id=" + pref.getSchoolId() + "&staff_id=" + map.get("Staff_Identifier") :
							Constant.URL + "employee_loan?school_id=" + pref.getSchoolId() + "&teacher_id=" + map.get("Teacher_Identifier");
					getEmployeeLoanTerm(url);
				} else
					setData();
			}
		});
		// The branch row is shown only when branches exist, and a lone branch is filled in at
		// once.
		if (listofBranch.size() > 0)
			root.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
		if (listBranch.size() == 1)
			spBranch.setText(listBranch.get(0));
		spBranch.setAdapter(spinnerAdap2(listBranch));
		spBranch.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String branch = spBranch.getText().toString();
				// Rebuilds the employee list for the chosen branch by matching Branch_Identifier
				// case-insensitively. A null branch identifier matches no one, which leaves the
				// list empty.
				if (listBranch.contains(branch)) {
					listOfEmployees.clear();
					String sid = listofBranch.get(listBranch.indexOf(branch)).get("Branch_Identifier");
					for (HashMap<String, String> hash : listOfBranchEmployees) {
						if(sid != null && sid.equalsIgnoreCase(hash.get("Branch_Identifier"))) {
							hash.put("Name", hash.get("Frist_Name") + " " + hash.get("Last_Name"));
							listOfEmployees.add(hash);
							// When both identifiers are non-empty, the staff check runs second and
							// wins, so isstaff ends as "true".
							if (hash.get("Teacher_Identifier") != null && hash.get("Teacher_Identifier").length() > 0)
								hash.put("isstaff", "false");
							if (hash.get("Staff_Identifier") != null && hash.get("Staff_Identifier").length() > 0)
								hash.put("isstaff", "true");
						}
					}
					// Sorting comes before the labels are built so that label i still matches map
					// i.
					Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> newOne, HashMap<String, String> oldOne) {
							return newOne.get("Name").compareTo(oldOne.get("Name"));
						}
					});
					listEmployees.clear();
					for (HashMap<String, String> hash : listOfEmployees) {
						String value = hash.get("Last_Name") + ", " + hash.get("Frist_Name")
								+ " " + getText(hash.get("Middle_Name"));
						listEmployees.add(value);
					}
					spEmployee.setAdapter(spinnerAdap2(listEmployees));
				}
			}
		});
		// Emptying the branch field restores the full master list; text made only of spaces counts
		// as empty because of trim.
		spBranch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() == 0) {
					listOfEmployees = new ArrayList<HashMap<String, String>>(
							masterListofEmployee);
					listEmployees.clear();
					for (HashMap<String, String> hash : listOfEmployees) {
						String value = hash.get("lname") + ", "
								+ hash.get("fname") + " "
								+ getText(hash.get("mname"));
						listEmployees.add(value);
					}
					spEmployee.setAdapter(spinnerAdap2(listEmployees));
				}
			}

		});
	}

	/**
	 * Parses the "Teachers" and then the "Staff" arrays of the cached employee JSON into maps with
	 * fname, lname and mname keys. It then sorts by last name, applies SchoolBranch.filterBranch,
	 * saves a master copy and fills the dropdown. getJSONArray and getString throw when a key is
	 * absent; the catch only logs, so parsing stops there and the lists keep whatever was built so
	 * far.
	 */
	private void getEmployee() {
		// Branch-level records taken from Employee.filterBranch over all branches; the branch
		// listener filters them again by the chosen branch.
		listOfBranchEmployees = new ArrayList<HashMap<String, String>>(Employee.filterBranch(SchoolBranch.listOfBranch));
		masterListofEmployee.clear();
		listOfEmployees.clear();
		listEmployees.clear();
		try {
			JSONObject jsonObj = new JSONObject(pref.getEmployeeCache());
			JSONArray teachers = jsonObj.getJSONArray("Teachers");
			if (teachers != null && teachers.length() > 0) {
				for (int i = 0; i < teachers.length(); i++) {
					JSONObject jObject = teachers.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("fname", jObject.getString("Frist_Name"));
					map.put("lname", jObject.getString("Last_Name"));
					map.put("mname", jObject.getString("Middle_Name"));
					map.put("Branch_Identifier", jObject.optString("Branch_Identifier"));
					map.put("Teacher_Identifier", jObject.getString("Teacher_Identifier"));
					map.put("Mobile_Phone_Number_1", jObject.getString("Mobile_Phone_Number_1"));
					map.put("Email_Address_1", jObject.getString("Email_Address_1"));
					map.put("Person_Identifier", jObject.getString("Person_Identifier"));
					map.put("Status", jObject.getString("Status"));
					map.put("isstaff", "false");
					// When the linked employee is a teacher with the same identifier, compared
					// case-insensitively, its label is written into the employee field and its
					// branch name, found by identifier, into the branch field.
					if (linkMap != null && linkMap.containsKey("Teacher_Identifier") &&
							linkMap.get("Teacher_Identifier").equalsIgnoreCase(map.get("Teacher_Identifier"))) {
						// Same format as the dropdown entries so the later lookup finds it
						spEmployee.setText(map.get("lname") + ", " + map.get("fname") + " " + getText(map.get("mname")));
						if (linkMap.get("Branch_Identifier") != null)
							for (HashMap<String, String> hash : listofBranch)
								if (hash.get("Branch_Identifier").equalsIgnoreCase(linkMap.get("Branch_Identifier")))
									spBranch.setText(hash.get("Branch_Name"));
					}
					listOfEmployees.add(map);
				}
			}
			JSONArray staff = jsonObj.getJSONArray("Staff");
			if (staff != null && staff.length() > 0) {
				for (int i = 0; i < staff.length(); i++) {
					JSONObject jObject = staff.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// Staff entries carry both identifiers and are flagged isstaff "true", so
					// staff_id is used when their loan terms are fetched.
					map.put("isstaff", "true");
					map.put("fname", jObject.getString("Frist_Name"));
					map.put("lname", jObject.getString("Last_Name"));
					map.put("mname", jObject.getString("Middle_Name"));
					map.put("Staff_Identifier", jObject.getString("Staff_Identifier"));
					map.put("Teacher_Identifier", jObject.getString("Teacher_Identifier"));
					map.put("Branch_Identifier", jObject.optString("Branch_Identifier"));
					map.put("Person_Identifier", jObject.getString("Person_Identifier"));
					map.put("Status", jObject.getString("Status"));
					map.put("Mobile_Phone_Number_1", jObject.getString("Mobile_Phone_Number_1"));
					map.put("Email_Address_1", jObject.getString("Email_Address_1"));
					// Same preselection as for teachers, matched on Staff_Identifier.
					if (linkMap != null
							&& linkMap.containsKey("Staff_Identifier")
							&& linkMap.get("Staff_Identifier").equalsIgnoreCase(
							map.get("Staff_Identifier"))) {
						spEmployee.setText(map.get("lname") + ", "
								+ map.get("fname") + " "
								+ getText(map.get("mname")));
						if (linkMap.get("Branch_Identifier") != null)
							for (HashMap<String, String> hash : listofBranch)
								if (hash.get("Branch_Identifier").equalsIgnoreCase(linkMap.get("Branch_Identifier")))
									spBranch.setText(hash.get("Branch_Name"));
					}
					listOfEmployees.add(map);
				}
			}
			if (listOfEmployees.size() > 0) {
				// Sorts on last name only. Collections.sort is stable, so entries with equal last
				// names keep insertion order, teachers before staff.
				Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> newOne,
									HashMap<String, String> oldOne) {
								return newOne.get("lname").compareTo(oldOne.get("lname"));
							}
						});
				// The master copy is taken after branch filtering, so clearing the branch field
				// restores only employees that passed this filter.
				listOfEmployees = SchoolBranch.filterBranch(listOfEmployees);
				masterListofEmployee = new ArrayList<HashMap<String, String>>(listOfEmployees);
				listEmployees.clear();
				for (HashMap<String, String> hash : listOfEmployees) {
					String value = hash.get("lname") + ", " + hash.get("fname") + " " + getText(hash.get("mname"));
					listEmployees.add(value);
				}
				spEmployee.setAdapter(spinnerAdap2(listEmployees));
				// The label written during parsing is looked up again in the finished list, and
				// that employee's loan term is fetched right away. Without a link, the screen
				// waits for the user to pick an employee.
				if (linkMap != null && spEmployee.getText().toString().trim().length() > 0) {
					int index = listEmployees.indexOf(spEmployee.getText().toString());
					HashMap<String, String> map = listOfEmployees.get(index);
					String url = (map.get("isstaff")).equalsIgnoreCase("true") ?
							Constant.URL + "employee_loan?school_id=" + pref.getSchoolId() + "&staff_id=" + map.get("Staff_Identifier") :
							Constant.URL + "employee_loan?school_id=" + pref.getSchoolId() + "&teacher_id=" + map.get("Teacher_Identifier");
					getEmployeeLoanTerm(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses cached GL account types, sorts them by GL_Account_Name and lists the names as
	 * dropdown labels. If the cache does not parse, the catch leaves both lists empty and sendData
	 * then rejects every account type.
	 */
	private void getExpenseAccount(String result) {
		try {
			listofExpenseType.clear();
			listExpenseType.clear();
			JSONArray jsonArr = new JSONArray(result);

			if (jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();

					JSONObject jObject = jsonArr.getJSONObject(i);

					map.put("GL_Account_Type_Identifier", jObject.getString("GL_Account_Type_Identifier"));
					map.put("GL_Account_Type_Parent_Identifier", jObject.getString("GL_Account_Type_Parent_Identifier"));
					map.put("GL_Account_Name", jObject.getString("GL_Account_Name"));
					map.put("GL_Account_Description", jObject.getString("GL_Account_Description"));
					map.put("Revenue_Expense", jObject.getString("Revenue_Expense"));
					map.put("Employee_Vendor", jObject.getString("Employee_Vendor"));
					map.put("Expense_Voucher_Limit", jObject.getString("Expense_Voucher_Limit"));
					listofExpenseType.add(map);
				}
			}

			// The adapter is set only when at least one type was parsed; otherwise the dropdown
			// keeps no choices.
			if (listofExpenseType.size() > 0) {
				Collections.sort(listofExpenseType,
						new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> newOne,
									HashMap<String, String> oldOne) {
								return newOne.get("GL_Account_Name").compareTo(
										oldOne.get("GL_Account_Name"));
							}
						});
				for (HashMap<String, String> hash : listofExpenseType) {
					listExpenseType.add(hash.get("GL_Account_Name"));
				}
				spAccountType.setAdapter(spinnerAdap2(listExpenseType));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Currency labels are the Currency_Short_Symbol values in cache order, with no sorting. If two
	 * currencies share a symbol, indexOf in sendData always resolves to the first one.
	 */
	private void getCurrency(String result) {
		try {
			listofCurrency.clear();
			listCurrency.clear();
			JSONArray jsonArr = new JSONArray(result);
			if (jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject jObject = jsonArr.getJSONObject(i);
					map.put("Currency_Identifier", jObject.getString("Currency_Identifier"));
					map.put("Currency_Short_Symbol", jObject.getString("Currency_Short_Symbol"));
					map.put("Currency_Name", jObject.getString("Currency_Name"));
					map.put("Country_Name", jObject.getString("Country_Name"));
					listofCurrency.add(map);
				}
			}

			if (listofCurrency.size() > 0) {
				for (HashMap<String, String> hash : listofCurrency)
					listCurrency.add(hash.get("Currency_Short_Symbol"));
				spCurrency.setAdapter(spinnerAdap2(listCurrency));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the financial-account choices from the cached bank accounts. An entry with a non-null
	 * Mobile_Money_Number is a mobile account and is dropped if its Bank_Name or number is empty;
	 * any other entry is dropped only when Bank_Name is empty.
	 */
	private void getSchoolBank() {
		listOfBankAccounts.clear();
		listFinAccount.clear();
		try {
			JSONArray jsonArr = new JSONArray(pref.getBankAccountCache());
			for (int i = 0; i < jsonArr.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject jObject = jsonArr.getJSONObject(i);
				map.put("School_Bank_Account_Identifier", jObject.getString("School_Bank_Account_Identifier"));
				map.put("Bank_Account_Name", jObject.getString("Bank_Account_Name"));
				map.put("Bank_Name", jObject.getString("Bank_Name"));
				if (!jObject.isNull("Mobile_Money_Number")) {
					map.put("Mobile_Account", "Yes");
					map.put("Number", jObject.getString("Mobile_Money_Number"));
				}
				if (map.containsKey("Mobile_Account")) {
					if (map.get("Bank_Name").length() > 0 && map.get("Number").length() > 0)
						listOfBankAccounts.add(map);
				} else {
					if (map.get("Bank_Name").length() > 0)
						listOfBankAccounts.add(map);
				}
			}

			// Labels are built from the already filtered list, so label i names account i, which
			// sendData relies on. A mobile account with bank name "A" and number "12" is labelled
			// "A - 12".
			for (int i = 0; i < listOfBankAccounts.size(); i++) {
				HashMap<String, String> hashMap = listOfBankAccounts.get(i);
				if (hashMap.containsKey("Mobile_Account")) {
					listFinAccount.add(hashMap.get("Bank_Name") + " - " + hashMap.get("Number"));
				} else
					listFinAccount.add(hashMap.get("Bank_Account_Name"));
			}
			spFinancialAccount.setAdapter(spinnerAdap2(listFinAccount));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the shared map so that a term left from the previous employee can never be submitted.
	 * It then starts an async GET with a progress message, and on success keeps only the first
	 * term whose Expense_Payment_Released is "0".
	 */
	private void getEmployeeLoanTerm(String url) {
		map.clear();
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("url", url);
		new ParseController(getActivity(), HttpMethod.GET, maps, true,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONArray jsonArr = new JSONArray(result);
							// A non-empty result where every term is already released leaves map
							// empty, shows no dialog, and makes sendData prompt for an employee
							// again.
							if (jsonArr.length() > 0) {
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject jObject = jsonArr.getJSONObject(i);
									if (jObject.getString("Expense_Payment_Released").equalsIgnoreCase("0")) {
										map.put("Employee_Loan_Term_Identifier", jObject.getString("Employee_Loan_Term_Identifier"));
										map.put("Date_Of_Loan", jObject.getString("Date_Of_Loan"));
										map.put("Principal", jObject.getString("Principal"));
										map.put("Interest_Rate", jObject.getString("Interest_Rate"));
										map.put("Deduction_Cycle", jObject.getString("Deduction_Cycle"));
										map.put("Deduction_Amount_Per_Cycle", jObject.getString("Deduction_Amount_Per_Cycle"));
										map.put("Total_Amount_Payable", jObject.getString("Total_Amount_Payable"));
										map.put("Duration", jObject.getString("Duration"));
										map.put("Balance", jObject.getString("Balance"));
										map.put("Expense_Payment_Released", jObject.getString("Expense_Payment_Released"));
										map.put("Loan_Status", jObject.getString("Loan_Status"));
										map.put("Payroll_Attribute_Identifier", jObject.getString("Payroll_Attribute_Identifier"));
										map.put("Teacher_Identifier", jObject.getString("Teacher_Identifier"));
										map.put("Staff_Identifier", jObject.getString("Staff_Identifier"));
										map.put("Staff_Name", jObject.getString("Staff_Name"));
										map.put("Teacher_Name", jObject.getString("Teacher_Name"));
										// The loop stops at the first unreleased term, so later
										// unreleased terms are ignored.
										break;
									}
								}
							} else {
								// No terms at all: the current employee's map is passed to
								// SetupEmployeeLoanTerms if the user chooses to set up a term.
								HashMap<String, String> employee = listOfEmployees.get(listEmployees.indexOf(spEmployee.getText().toString()));
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(getString(R.string.record_loan));
								builder.setMessage("No Employee Loan Term available. \nSetup loan term?");

								builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Fragment fragment = new SetupEmployeeLoanTerms();
										Bundle bundle = new Bundle();
										bundle.putSerializable("map", employee);
										fragment.setArguments(bundle);
										mCommitCallback.onFragmentCommit(fragment, true);
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
							// Redraws the fields from the term just loaded, or blanks them when
							// none was found.
							setData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						displayErrorAlert(result);
					}
				});
		// Runs as soon as the request starts, while map is still empty, so the loan fields are
		// blanked until the response arrives.
		setData();
	}

	/**
	 * Shows the loaded term. The name field uses the staff name when a staff identifier is present
	 * and otherwise the teacher name. The interest shown is Total_Amount_Payable minus Principal.
	 */
	private void setData() {
		Log.w("Map", map.toString());
		// onSuccess always stores Staff_Identifier with a term, so this key means a term is
		// loaded; with no term the name is blanked.
		if (map.containsKey("Staff_Identifier")) {
			if (getText(map.get("Staff_Identifier")).trim().length() > 0) {
				edtName.setText(getText(map.get("Staff_Name")));
			} else if (getText(map.get("Teacher_Identifier")).trim().length() > 0) {
				edtName.setText(getText(map.get("Teacher_Name")));
			}
		} else {
			edtName.setText("");
		}

		edtLoanAmount.setText(getText(map.get("Principal")));
		edtRate.setText(getText(map.get("Interest_Rate")));
		edtDuration.setText(getText(map.get("Duration")));
		edtTotalPayable.setText(getText(map.get("Total_Amount_Payable")));
		edtCycleAmount.setText(getText(map.get("Deduction_Amount_Per_Cycle")));

		// Interest is derived, not read: a total payable of 1200 and a principal of 1000 give
		// 200.0, shown through String.valueOf(double).
		if (getText(map.get("Principal")).trim().length() > 0
				&& getText(map.get("Total_Amount_Payable")).trim().length() > 0) {
			double value = Double.valueOf(convertNullToZerp(map.get("Total_Amount_Payable")))
							- Double.valueOf(convertNullToZerp(map.get("Principal")));
			edtInterestAmount.setText(String.valueOf(value));
		} else {
			edtInterestAmount.setText("");
		}
	}

	/**
	 * Checks run in a fixed order: loan term, account type, currency, bank account, payment mode,
	 * cheque number, date. Only the first failure shows a toast, and nothing is sent. Each
	 * dropdown's trimmed text must exactly equal one of its labels, so typed text not taken from
	 * the list is rejected.
	 */
	private void sendData() {
		String date = edtDate.getText().toString().trim();
		if (map.size() == 0) {
			Utils.showToast(getActivity(), strEmployee[0]);
			spEmployee.requestFocus();
		} else if (!listExpenseType.contains(spAccountType.getText().toString().trim())) {
			Utils.showToast(getActivity(), strExpense[0]);
			spAccountType.requestFocus();
		} else if (!listCurrency.contains(spCurrency.getText().toString().trim())) {
			Utils.showToast(getActivity(), strCurrency[0]);
			spCurrency.requestFocus();
		} else if (!listFinAccount.contains(spFinancialAccount.getText().toString().trim())) {
			Utils.showToast(getActivity(), getString(R.string.selectbankaccount));
			spFinancialAccount.requestFocus();
		} else if (!paymentMode.contains(spModeOfPayment.getText().toString().trim())) {
			Utils.showToast(getActivity(), strPaymentMode[0]);
			spModeOfPayment.requestFocus();
		} else if (etCheque.getVisibility() == View.VISIBLE && etCheque.getText().toString().trim().length() == 0){
			Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
		} else if (date.length() == 0 || !Utils.chkUIDateIsValid(date)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
		} else {
			try {
				JSONObject jsonObject = new JSONObject();
				JSONObject invoice = new JSONObject();
				JSONObject payment = new JSONObject();
				// None of these indexOf lookups returns -1, because the checks above confirmed
				// that each label is in its list.
				String currID = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString().trim())).get("Currency_Identifier");
				HashMap<String, String> hashExpense = listofExpenseType.get(listExpenseType.indexOf(spAccountType.getText().toString().trim()));
				String schoolBankId = listOfBankAccounts.get(listFinAccount.indexOf(spFinancialAccount.getText().toString().trim())).get("School_Bank_Account_Identifier");

				jsonObject.put("Created_By", pref.getName());
				jsonObject.put("Updated_By", pref.getName());
				jsonObject.put("Currency_Identifier", currID);
				jsonObject.put("School_Identifier", pref.getSchoolId());

				invoice.put("Created_Datetime", Utils.sendDateToApi
						(edtDate.getText().toString().trim()));
				invoice.put("Due_Date", Utils.sendDateToApi(edtDate.getText().toString().trim()));
				invoice.put("Trasaction_Type", "Expense Bill");
				invoice.put("User_Identifier", pref.getUserId());
				invoice.put("Transaction_Description", edtNote.getText().toString().trim());
				// Amounts come from the loaded term's Principal, not from the text fields, so
				// editing edtLoanAmount does not change what is posted.
				invoice.put("Amount", map.get("Principal"));
				invoice.put("GL_Account_Type_Identifier", null);
				invoice.put("GL_Document_Content", imagebase64format);
				invoice.put("Debit_Credit_Type", "Credit");
				invoice.put("Transaction_Scope", "Employee");
				// The teacher identifier is checked first; a staff identifier is used only when
				// the teacher one is empty. Integer.parseInt on a non-numeric identifier throws
				// into the outer catch, which only logs, so nothing is posted.
				if (getText(map.get("Teacher_Identifier")).length() > 0) {
					int teacherId = Integer.parseInt(map.get("Teacher_Identifier"));
					invoice.put("Teacher_Identifier", teacherId);
					payment.put("Teacher_Identifier", teacherId);
					invoice.put("GL_Document_Type", "Expense Signature Image");
					payment.put("Payer_Payee", map.get("Teacher_Name"));
				} else if (getText(map.get("Staff_Identifier")).length() > 0) {
					int staffId = Integer.parseInt(map.get("Staff_Identifier"));
					invoice.put("Staff_Identifier", staffId);
					payment.put("Staff_Identifier", staffId);
					invoice.put("GL_Document_Type", "Expense Signature Image");
					payment.put("Payer_Payee", map.get("Staff_Name"));
				}
				// The bill holds one line item: the principal booked under the chosen GL account
				// type, with the note as its description.
				JSONArray array = new JSONArray();
				JSONObject expenselist = new JSONObject();
				expenselist.put("GL_Item_Name", hashExpense.get("GL_Account_Name"));
				expenselist.put("GL_Item_Amount", map.get("Principal"));
				expenselist.put("GL_Item_Description", edtNote.getText().toString());
				expenselist.put("GL_Account_Type_Identifier", hashExpense.get("GL_Account_Type_Identifier"));
				array.put(expenselist);
				invoice.put("GL_Line_Item", array);

				jsonObject.put("Invoice_Details", invoice);
				// The payment half is a debit of the same principal from the chosen school bank
				// account, with the chosen mode and cheque number.
				payment.put("Amount", map.get("Principal"));
				payment.put("Trasaction_Type", "Expense Payment");
				payment.put("User_Identifier", pref.getUserId());
				payment.put("Transaction_Description", edtNote.getText().toString());
				payment.put("GL_Account_Type_Identifier", null);
				payment.put("Payment_Mode", spModeOfPayment.getText().toString());
				payment.put("School_Bank_Account_Identifier", schoolBankId);
				payment.put("Cheque_Number", etCheque.getText().toString());
				payment.put("Created_Datetime", Utils.sendDateToApi(edtDate.getText().toString()));
				payment.put("Debit_Credit_Type", "Debit");
				jsonObject.put("Payment_Details", payment);
				jsonObject.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Expense Payment"));

				// This local map carries only the request and shadows the field, so the loan term
				// stays in place for updateLoanTerm.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("url", Constant.URL + "transaction/expense");
				map.put("body", jsonObject.toString());
				new ParseController(getActivity(), HttpMethod.POST, map, true,
						getString(R.string.loading),
						new AsyncTaskCompleteListener() {

							@Override
							public void onSuccess(String result) {
								try {
									JSONObject jsonObject = new JSONObject(result);
									// Only this exact message, ignoring case, counts as success.
									// Other JSON replies do nothing, and a reply that is not JSON
									// goes to the catch, which shows it through
									// displaySuccessAlert.
									if (jsonObject.has("message") && jsonObject.getString("message").equalsIgnoreCase("Expense created and paid")) {
										Utils.showAlert(getActivity(), "Success", "Employee Loan recorded successfully");
										// Marks the term released before leaving the screen; the
										// PUT's outcome is not awaited.
										updateLoanTerm();
										getActivity().getSupportFragmentManager().popBackStack();
									}
								} catch (Exception e) {
									displaySuccessAlert(result);
									e.printStackTrace();
								}
							}

							@Override
							public void onFailed(String result) {
								displayErrorAlert(result);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a PUT that sets Expense_Payment_Released to "1" for the submitted term.
	 * getEmployeeLoanTerm keeps only terms whose value is "0", so the released term is not offered
	 * again. No progress text is shown, and both callbacks ignore the result.
	 */
	private void updateLoanTerm() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Employee_Loan_Term_Identifier", map.get("Employee_Loan_Term_Identifier"));
			JSONObject loanTerm = new JSONObject();
			loanTerm.put("Expense_Payment_Released", "1");
			loanTerm.put("Updated_By", pref.getName());
			jsonObject.put("Loan_Detail", loanTerm);

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL + "employee_loan");
			map.put("body", jsonObject.toString());
			new ParseController(getActivity(), HttpMethod.PUT, map, false,
					"", new AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String result) {

				}

				@Override
				public void onFailed(String result) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a drawing dialog. On done, a non-null drawing is base64-encoded into imagebase64format
	 * and stored in Constant with the signature flag set; a null drawing clears both. Because a
	 * receipt photo writes the same field, whichever of the two was set last is sent.
	 */
	private void openSignatureDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.signature_screen);
		dialog.setTitle("Signature");
		dialog.show();
		SignatureView mSignatureView = (SignatureView) dialog
				.findViewById(R.id.signatureView);
		final SignatureView signatureView = mSignatureView;
		Button clear = (Button) dialog.findViewById(R.id.clear);
		clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				signatureView.clearSignature();
			}
		});
		Button done = (Button) dialog.findViewById(R.id.done);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap b = signatureView.getImage();
				if (b != null) {
					imagebase64format = Constant.encodeTobase64(b);
					Constant.setBitmapImage(b);
					Constant.setSignature(true);
					imgView.setImageBitmap(Constant.getBitmapImage());
					imgView.setBackgroundColor(getResources().getColor(
							R.color.whitecolor));
				} else {
					Constant.setSignature(false);
					Constant.setBitmapImage(null);
					imgView.setImageBitmap(Constant.getBitmapImage());
					imgView.setBackgroundColor(getResources().getColor(
							R.color.whitecolor));
				}
				dialog.dismiss();
			}
		});
		// Runs after show, when no saved signature exists, so the pad starts empty.
		if (!Constant.getSignature())
			signatureView.clearSignature();
	}

	/**
	 * Offers camera, gallery or cancel. Camera and gallery each need WRITE_EXTERNAL_STORAGE first;
	 * without it they request the permission under the code that onPermissionsGranted maps back to
	 * the same picker.
	 */
	private void selectImage() {
		final CharSequence[] options = { getString(R.string.takephoto),
				getString(R.string.select_gallery),
				getString(R.string.cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.addphoto));
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals(getString(R.string.takephoto))) {

					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE,
							"Camera_Example.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION,
							"Image capture by camera");

					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(
								Intent.createChooser(intent,
										getString(R.string.select_picture)),
								SELECT_CAMERA);
					} else {
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								REQUEST_WRITE_EXTERNAL_MEMORY);
					}
				} else if (options[item].equals(getString(R.string.select_gallery))) {

					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(
								Intent.createChooser(intent,
										getString(R.string.select_picture)),
								SELECT_GALLERY);
					} else {
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								REQUEST_WRITE_EXTERNAL_MEMORY_2);
					}
				} else if (options[item].equals(getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Hands the grant result to EasyPermissions, which calls onPermissionsGranted or
	 * onPermissionsDenied on this fragment.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
				grantResults, this);
	}

	/**
	 * Reopens the picker the user first chose, selected by the request code used in selectImage or
	 * onActivityResult.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY) {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					SELECT_CAMERA);
		}

		if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_GALLERY);
		}
	}

	/**
	 * Asks again with the memory rationale; when Android will no longer show the prompt, the app
	 * settings dialog is opened instead.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		EasyPermissions
				.requestPermissions(
						getActivity(),
						getString(R.string.rationale_memory),
						requestCode,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (EasyPermissions.somePermissionPermanentlyDenied(RecordLoan.this,
				perms)) {
			new AppSettingsDialog.Builder(RecordLoan.this).build().show();
		}
	}

	/**
	 * Camera results arrive as a bitmap in the "data" extra and are inserted into MediaStore to
	 * get a URI; gallery results already carry a URI. Any path that leaves the URI null shows
	 * fail_image, including a cancelled picker or a request without permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri imageuri = null;
		if (requestCode == SELECT_CAMERA) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					// ACTION_IMAGE_CAPTURE without an output URI returns the image in the "data"
					// extra, which is then inserted into MediaStore to get a URI.
					Bitmap photo = (Bitmap) data.getExtras().get("data");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), photo, "title", null);
					imageuri = Uri.parse(path);
				} else {
					requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
							SELECT_CAMERA);
				}
			}
		} else if (requestCode == SELECT_GALLERY) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					imageuri = data.getData();
				} else {
					requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							REQUEST_WRITE_EXTERNAL_MEMORY_2);
				}
			}
		}

		if (imageuri != null) {
			// Before API 19 the file path is read from the MediaStore DATA column of the URI.
			if (Build.VERSION.SDK_INT < 19) {
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(imageuri, proj, null, null, null);
					cursor.moveToFirst();
					picturePath = cursor.getString(cursor.getColumnIndex(proj[0]));
					((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgView,
							((MainActivity) getActivity()).options, new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
															View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri,
															  View view, Bitmap loadedImage) {
									// The base64 value is set only when loading completes, which
									// happens later; a submit before then sends the previous value
									// or null.
									imagebase64format = Constant
											.encodeTobase64(loadedImage);
									((ImageView) view).setBackgroundColor(getResources().getColor(R.color.transparent));
								}

								@Override
								public void onLoadingCancelled(String imageUri,
															   View view) {

								}
							});
					cursor.close();
				} catch (Exception e) {
					Utils.showToast(getActivity(),
							getString(R.string.fail_image));
				}
			} else {
				// From API 19 on, a gallery URI is turned into a path by ImageUtility. A camera
				// URI is decoded again and written to a new media file as JPEG at quality 90, and
				// picturePath is set to that file's path.
				if (requestCode == SELECT_GALLERY) {
					picturePath = ImageUtility.getKitkatMediaPath(getActivity(), imageuri);
				} else if (requestCode == SELECT_CAMERA) {
					Bitmap bitmap = null;
					ParcelFileDescriptor parcelFileDescriptor;
					try {
						parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(imageuri, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
						File pictureFile = Constant.getOutputMediaFile(1);
						picturePath = pictureFile.getPath();
						FileOutputStream fos;
						try {
							fos = new FileOutputStream(pictureFile);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							if (bitmap != null) {
								bitmap.recycle();
							}
							fos.close();
						} catch (FileNotFoundException e) {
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
				((MainActivity) getActivity()).imageLoader.displayImage("file://" + picturePath, imgView, ((MainActivity) getActivity()).options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// As on older versions, the displayed bitmap becomes the attached
						// document, replacing any signature.
						imagebase64format = Constant.encodeTobase64(loadedImage);
						((ImageView) view).setBackgroundColor(getResources().getColor(R.color.transparent));
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
		} else {
			Utils.showToast(getActivity(), getString(R.string.fail_image));
		}
	}
}
